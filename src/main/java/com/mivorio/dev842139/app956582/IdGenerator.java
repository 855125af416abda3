/*
 * Counts up from 1 with an atomic increment, so callers on different threads get distinct numbers.
 * The counter starts again at 0 with each new process.
 */
package com.mivorio.dev842139.app956582;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a number not given before in this process, so
 * no PendingIntent is matched to an older one with other extras.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
