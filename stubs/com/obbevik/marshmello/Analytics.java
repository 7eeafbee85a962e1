package com.obbevik.marshmello;

/**
 * Stand-in for the analytics service, which is not rebuilt here: events are not sent anywhere.
 */
public class Analytics {
    private Analytics() {
    }

    /**
     * Would send one event, such as ("Audio", "Play", screen). Does nothing.
     */
    static void track(String category, String action, String label) {
    }
}
