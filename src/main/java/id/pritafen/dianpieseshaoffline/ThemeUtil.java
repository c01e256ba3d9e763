/*
 * Static helpers. Each reads one attribute through obtainStyledAttributes on the context's theme
 * and recycles the TypedArray right after, or wraps a context in a theme overlay.
 */
package id.pritafen.dianpieseshaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Colours and themes read from a context's theme.
 */
public final class ThemeUtil {

    private ThemeUtil() {
    }

    /**
     * The colour the theme attribute attr holds, 0 when the theme has none.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // Recycled before returning so the array goes back to the shared pool; it must not be read
        // after this.
        a.recycle();
        return color;
    }

    /**
     * The resource (e.g. a theme overlay) the theme attribute attr refers to, 0 when none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * context with the theme themeResId applied over its own theme.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour (on a toolbar theme: the title colour).
     */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * color with its alpha scaled by the theme's disabled alpha, for inactive indicators.
     */
    public static int getDimmedColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes, the RGB bits are kept. For example, 0xFF336699 with disabledAlpha
        // 0.5 gives round(255 × 0.5) = 128, so 0x80336699. The 0.5 default applies only when the
        // theme lacks the attribute.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00FFFFFF);
    }
}
