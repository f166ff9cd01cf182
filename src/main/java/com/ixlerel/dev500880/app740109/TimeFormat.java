package com.ixlerel.dev500880.app740109;

import java.util.Locale;

/**
 * Formats a play position or a duration for the player's time labels.
 */
public class TimeFormat {

    /** "m:ss", or "h:mm:ss" from one hour on. */
    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
