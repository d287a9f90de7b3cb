/*
 * Turns playback positions in milliseconds into minute-and-second text.
 */
package com.mivorio.dev245803.app307233;

import java.util.Locale;

/**
 * Formats playback times for display.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 75000 as "1:15" and 3600000 as "60:00". */
    static String format(int milliSeconds) {
        // Integer division drops the leftover milliseconds, so 1999 gives "0:01", and minutes are
        // never wrapped into hours.
        int seconds = milliSeconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
