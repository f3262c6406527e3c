package com.mivorio.dev546104.app969775;

import java.util.Locale;

/** Formats a playback time in milliseconds as m:ss, or h:mm:ss from one hour on (83000 gives 1:23). */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
