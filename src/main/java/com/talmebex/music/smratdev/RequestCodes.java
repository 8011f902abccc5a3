package com.talmebex.music.smratdev;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call.
 */
final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
