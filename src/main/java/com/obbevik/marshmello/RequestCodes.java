package com.obbevik.marshmello;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents that differ only in their extras are equal, so
 * each one that must keep its own extras needs its own code.
 */
public class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestCodes() {
    }

    /**
     * A code not handed out before in this process.
     */
    static int next() {
        return next.getAndIncrement();
    }
}
