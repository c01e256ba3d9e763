package id.pritafen.dianpieseshaoffline;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad network's banner loader: ads are not rebuilt. loadAd puts a plain
 * placeholder view (R.string.ad_placeholder on R.color.ad_placeholder) in the ad layout, and
 * refresh() puts a fresh one in the layout last loaded.
 */
public final class AdLoader {

    private static WeakReference<Activity> lastActivity;
    private static WeakReference<LinearLayout> lastLayout;

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout) {
        TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(ContextCompat.getColor(activity, R.color.ad_placeholder));
        int height = activity.getResources().getDimensionPixelSize(R.dimen.ad_placeholder_height);

        layout.removeAllViews();
        layout.addView(placeholder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        lastActivity = new WeakReference<>(activity);
        lastLayout = new WeakReference<>(layout);
    }

    public static void refresh() {
        Activity activity = lastActivity != null ? lastActivity.get() : null;
        LinearLayout layout = lastLayout != null ? lastLayout.get() : null;
        if(activity != null && layout != null) {
            loadAd(activity, layout);
        }
    }
}
