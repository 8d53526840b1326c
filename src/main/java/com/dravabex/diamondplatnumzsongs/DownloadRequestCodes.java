package com.dravabex.diamondplatnumzsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the request codes of the PendingIntents made for downloads, a different one each
 * call.
 */
final class DownloadRequestCodes {
    // Counting starts from the clock (in seconds), so that a new process does not hand out again
    // the codes of PendingIntents that an earlier process left behind.
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private DownloadRequestCodes() {
    }

    static int nextCode() {
        return next.getAndIncrement();
    }
}
