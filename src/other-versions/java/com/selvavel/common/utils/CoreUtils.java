/*
 * Null-tolerant helpers: an equality check that treats two nulls as equal, and nvl overloads that
 * swap in a default for null.
 */
package com.selvavel.common.utils;

public abstract class CoreUtils {

    /**
     * Don't allow to build an instance of {@code CoreUtils}
     */
    protected CoreUtils() {
    }

    public static <T> boolean areEqual(final T left, final T right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * The Integer and Long overloads unbox. For example, nvl((Integer) null, 5) returns 5, and
     * nvl(7, 5) returns 7.
     */
    public static int nvl(final Integer val, final int def) {
        return val == null ? def : val;
    }

    public static long nvl(final Long val, final long def) {
        return val == null ? def : val;
    }

    /**
     * The default is returned as is, so it may itself be null.
     */
    public static <T> T nvl(final T val, final T def) {
        return val == null ? def : val;
    }
}
