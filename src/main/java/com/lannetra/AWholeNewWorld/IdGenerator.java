/*
 * Hands out increasing ints starting from 1; getAndIncrement keeps them distinct across threads
 * within one process.
 */
package com.lannetra.AWholeNewWorld;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from every other one handed out in this process. */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
