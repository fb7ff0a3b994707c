/*
 * One process-wide atomic counter; each next() returns one more than the last, starting at 1001,
 * from any thread.
 */
package com.garvavan.dev.dangdut.koplo.karaoke;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that PendingIntents stay distinct.
 */
public final class IdGenerator
{
    private static final AtomicInteger last = new AtomicInteger(1000);

    private IdGenerator()
    {
    }

    public static int next()
    {
        return last.incrementAndGet();
    }
}
