/*
 * Static helpers for null-safe equality, null defaults and host name lookup; the protected
 * constructor allows subclassing but not direct instantiation.
 */
package com.selvavel.common.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public abstract class CoreUtils {

    protected CoreUtils() {}

    /**
     * Two nulls count as equal; otherwise the left value's equals decides.
     */
    public static <T> boolean areEqual(final T left, final T right) {
        return left == null ? right == null : left.equals(right);
    }

    public static int nvl(final Integer val, final int def) {
        return val == null ? def : val;
    }

    public static long nvl(final Long val, final long def) {
        return val == null ? def : val;
    }

    public static <T> T nvl(final T val, final T def) {
        return val == null ? def : val;
    }

    /**
     * The HOSTNAME property wins unless blank; otherwise the local host lookup is used, and
     * "localhost" is returned if that fails.
     */
    public static String resolveHostname(Environment environment) {
        try {
            final String hostname = environment.getProperty("HOSTNAME");
            return StringUtils.isNotBlank(hostname) ? hostname : InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
