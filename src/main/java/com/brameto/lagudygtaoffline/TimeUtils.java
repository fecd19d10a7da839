package com.brameto.lagudygtaoffline;

import java.util.Locale;

final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00",
     * 83000 gives "1:23" and 3723000 gives "1:02:03". Part seconds are dropped.
     */
    static String formatTime(int millis) {
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
