package com.ixlevan.usanews;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so no two pending intents share one. Seeded from
 * the clock so codes also differ across process restarts.
 */
public class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        // Masking the sign bit keeps the code positive when the counter wraps around.
        return counter.incrementAndGet() & Integer.MAX_VALUE;
    }
}
