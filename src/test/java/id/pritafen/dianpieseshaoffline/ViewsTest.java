/*
 * Checks the three ScrimInsets layouts and ScrollingTextView, drawing the layouts into bitmaps
 * with native graphics. A layout built with an opaque red insetForeground is fitted to insets of 4
 * left, 10 top, 6 right and 20 bottom. It is then laid out at 100 by 200 and painted, and sampled
 * pixels must be red inside those strips and transparent elsewhere.
 */
package id.pritafen.dianpieseshaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AttributeSet scrimAttrs(boolean withDrawable) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (withDrawable) {
            // The value is a color string, so the drawable is opaque red and each painted pixel
            // equals Color.RED.
            builder.addAttribute(R.attr.insetForeground, "#ffff0000");
        }
        return builder.build();
    }

    private Bitmap paint(ViewGroup view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        // A new ARGB_8888 bitmap starts all zero, so a pixel the view never paints reads 0.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void assertScrimOverInsetsOnly(ViewGroup view, Rect insets) {
        assertTrue(invokeFit(view, insets));
        Bitmap bitmap = paint(view);
        int red = Color.RED;
        assertEquals(red, bitmap.getPixel(50, 5));    // top strip (10)
        assertEquals(red, bitmap.getPixel(50, 195));  // bottom strip (20)
        assertEquals(red, bitmap.getPixel(2, 100));   // left strip (4)
        assertEquals(red, bitmap.getPixel(96, 100));  // right strip (6)
        assertEquals(0, bitmap.getPixel(50, 100));    // content stays clear
        // (5,100) lies just past the 4-pixel left strip and (50,12) just below the 10-pixel top
        // strip, so these checks show the strips do not spread into the content.
        assertEquals(0, bitmap.getPixel(5, 100));
        assertEquals(0, bitmap.getPixel(50, 12));
    }

    private boolean invokeFit(ViewGroup view, Rect insets) {
        // fitSystemWindows is protected in View, so each type is cast to reach its override from
        // this package; the last branch casts unchecked, so any other ViewGroup throws
        // ClassCastException.
        if (view instanceof ScrimInsetsFrameLayout) return ((ScrimInsetsFrameLayout) view).fitSystemWindows(insets);
        if (view instanceof ScrimInsetsLinearLayout) return ((ScrimInsetsLinearLayout) view).fitSystemWindows(insets);
        return ((ScrimInsetsRelativeLayout) view).fitSystemWindows(insets);
    }

    @Test
    public void scrimLayoutsPaintTheirDrawableOverTheInsetStripsAndConsumeThem() {
        Rect insets = new Rect(4, 10, 6, 20);
        assertScrimOverInsetsOnly(new ScrimInsetsFrameLayout(activity, scrimAttrs(true)), insets);
        assertScrimOverInsetsOnly(new ScrimInsetsLinearLayout(activity, scrimAttrs(true)), insets);
        assertScrimOverInsetsOnly(new ScrimInsetsRelativeLayout(activity, scrimAttrs(true)), insets);
    }

    @Test
    public void scrimLayoutPaintsNothingWithoutInsetsOrDrawable() {
        // Never fitted, the layout has no insets, so even with a drawable its top strip stays
        // clear.
        Bitmap withoutInsets = paint(new ScrimInsetsFrameLayout(activity, scrimAttrs(true)));
        assertEquals(0, withoutInsets.getPixel(50, 5));
        ScrimInsetsFrameLayout noDrawable = new ScrimInsetsFrameLayout(activity, scrimAttrs(false));
        // Fitting returns true without a drawable too: the insets are consumed even when nothing
        // is painted over them.
        assertTrue(noDrawable.fitSystemWindows(new Rect(4, 10, 6, 20)));
        assertEquals(0, paint(noDrawable).getPixel(50, 5));
    }

    @Test
    public void scrollingTextViewStaysFocusedAfterFocusLoss() {
        ScrollingTextView view = new ScrollingTextView(activity);
        // Both kinds of focus loss are delivered, view focus and window focus, before focus is
        // checked.
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }
}
