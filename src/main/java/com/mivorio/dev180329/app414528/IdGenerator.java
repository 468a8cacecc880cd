package com.mivorio.dev180329.app414528;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new id on every call, used as PendingIntent request codes. */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        // The first id is 1; after Integer.MAX_VALUE calls the ids turn negative.
        return lastId.incrementAndGet();
    }
}
