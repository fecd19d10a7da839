package com.brameto.lagudygtaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that no two of them replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * A code not handed out before in this process; codes increase from 1.
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
