/*
 * Hands out codes from a single counter shared by the whole process; the first code is 1.
 */
package com.mivorio.dev677517.app711689;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntent.getService with flags 0 hands back an existing
 * PendingIntent when action, component and request code match, whatever the extras, so each
 * PendingIntent that carries its own extras takes a fresh code.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code not returned before in this process; safe from any thread. */
    public static int next() {
        // The count starts again from 1 in a new process, so codes are unique only within one
        // process.
        return last.incrementAndGet();
    }
}
