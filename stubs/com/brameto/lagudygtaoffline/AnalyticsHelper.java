// Stand-in for the analytics service, which is not rebuilt. Events are only logged with
// android.util.Log; nothing is sent anywhere.
package com.brameto.lagudygtaoffline;

import android.util.Log;

public final class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    private AnalyticsHelper() {
    }

    /**
     * Logs the event as "category/action/label".
     */
    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + "/" + action + "/" + label);
    }
}
