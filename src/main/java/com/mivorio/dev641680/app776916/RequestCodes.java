package com.mivorio.dev641680.app776916;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two pending intents replace each other.
 */
public final class RequestCodes {
    /**
     * The first code handed out is 1001.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
