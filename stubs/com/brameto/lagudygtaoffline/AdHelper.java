// Stand-in for the ad service, which is not rebuilt. It loads no ads and makes no network call:
// the ad container only shows a plain placeholder text.
package com.brameto.lagudygtaoffline;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdHelper {
    private static final String TAG = "AdHelper";

    private AdHelper() {
    }

    /**
     * Puts one placeholder text into the container, replacing whatever it held.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        container.addView(placeholder, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Nothing to refresh without an ad service; only logged.
     */
    public static void onActivityRestart() {
        Log.d(TAG, "onActivityRestart");
    }
}
