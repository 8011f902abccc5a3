package com.talmebex.music.smratdev;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from an hour on. Negative times give 0:00.
     */
    static String format(int ms) {
        int seconds = (ms > 0) ? ms / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
