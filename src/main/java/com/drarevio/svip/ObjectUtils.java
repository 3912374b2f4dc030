/*
 * Null-safe equality: two nulls are equal, and null equals nothing else.
 */
package com.drarevio.svip;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
