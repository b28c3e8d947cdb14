package com.calralix.ins;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique while the app runs. */
public final class RequestCodes {
    /**
     * Starts again with each process; the first code handed out is 1001.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
