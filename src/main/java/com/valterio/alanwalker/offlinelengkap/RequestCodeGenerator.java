/*
 * Hands out request codes from one atomic counter, seeded once when the class loads;
 * incrementAndGet keeps them distinct across threads.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call returns a new, larger code. PendingIntents live
 * until the device restarts, longer than this process, so the codes start from the seconds since
 * boot and a restarted process does not reuse the codes of the one before.
 */
public final class RequestCodeGenerator {

    /**
     * Example: a class loaded 3600 s after boot gives 3601 as the first code.
     */
    private static final AtomicInteger nextCode =
            new AtomicInteger((int) (SystemClock.elapsedRealtime() / 1000));

    private RequestCodeGenerator() {
    }

    public static int next() {
        return nextCode.incrementAndGet();
    }
}
