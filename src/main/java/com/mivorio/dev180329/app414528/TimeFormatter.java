package com.mivorio.dev180329.app414528;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss". */
public class TimeFormatter {

    public static String formatTime(int millis) {
        // Integer division drops the leftover milliseconds. For example, 125999 ms gives "2:05".
        // Minutes never roll over into hours.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
