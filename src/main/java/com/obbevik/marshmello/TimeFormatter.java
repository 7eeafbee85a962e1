package com.obbevik.marshmello;

/**
 * Formats playback times for the controls.
 */
public class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 61500 gives "1:01" and an hour
     * gives "60:00". A negative time gives "0:00".
     */
    static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
