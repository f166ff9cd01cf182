package com.ixlerel.dev500880.app740109;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the app runs, e.g. request codes of PendingIntents.
 */
public class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
