package com.mivorio.dev546104.app969775;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new id on each call, so PendingIntents built with it never match an earlier one. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
