package com.lorlavio.tflow;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no two PendingIntents of the process share. */
public final class IdGenerator
{
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        return last.incrementAndGet();
    }
}
