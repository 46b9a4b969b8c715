package com.selvavel.common.utils;

import com.google.common.base.Supplier;

import java.util.concurrent.TimeUnit;

/**
 * Preconfigured Google Guava Suppliers.
 */
public class Suppliers {

    /**
     * provides null values.
     */
    private static enum NullSupplier implements Supplier {
        /**
         * A single enum constant gives one shared instance.
         */
        INSTANCE {
            @Override
            public Object get() {
                return null;
            }
        }
    }

    /**
     * provides a supplier that returns {@code null} values.
     */
    public static Supplier nullSupplier() {
        // The supplier is raw, so assigning it to Supplier<T> compiles only with an unchecked
        // warning.
        return NullSupplier.INSTANCE;
    }

    /**
     * provides a supplier that caches the delegate's value for the given duration.
     */
    public static <T> Supplier<T> memoizeWithExpiration(java.util.function.Supplier<T> delegate, long duration, TimeUnit unit) {
        return com.google.common.base.Suppliers.memoizeWithExpiration(delegate::get, duration, unit);
    }
}
