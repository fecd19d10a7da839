// Stand-in for the analytics service, which is not rebuilt. Events are kept in memory and logged
// with android.util.Log; nothing is sent anywhere.
package com.brameto.lagudygtaoffline;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";
    private static final List<String> events = new ArrayList<>();

    private AnalyticsHelper() {
    }

    /**
     * Records the event as "category/action/label".
     */
    public static synchronized void logEvent(String category, String action, String label) {
        String event = category + "/" + action + "/" + label;
        events.add(event);
        Log.d(TAG, event);
    }

    /**
     * The events recorded so far, oldest first.
     */
    public static synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
