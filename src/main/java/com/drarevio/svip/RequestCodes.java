/*
 * Hands out request codes 1, 2, 3 and on from one thread-safe counter shared by every caller.
 */
package com.drarevio.svip;

import java.util.concurrent.atomic.AtomicInteger;

final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
