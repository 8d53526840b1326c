package com.dravabex.diamondplatnumzsongs;

/**
 * Null-safe comparison helper.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
