package com.ixlevan.usanews;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Formats seconds as m:ss, or as h:mm:ss from one hour on. Negative input gives "0:00".
     */
    public static String format(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
