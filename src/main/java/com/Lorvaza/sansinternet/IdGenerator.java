package com.Lorvaza.sansinternet;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives a new request code on each call, so PendingIntents made for different requests stay
 * apart.
 */
final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next()
    {
        return lastId.incrementAndGet();
    }
}
