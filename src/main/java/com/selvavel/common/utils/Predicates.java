package com.selvavel.common.utils;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;

import javax.annotation.Nullable;

/**
 * Preconfigured Google Guava Predicates.
 */
public final class Predicates {

    /**
     * @return a predicate which checks if an Optional has a present value.
     */
    public static <T> Predicate<Optional<? extends T>> isPresent() {
        return new Predicate<Optional<? extends T>>() {
            @Override
            public boolean apply(@Nullable final Optional<? extends T> input) {
                // Input must be a non-null Optional; despite @Nullable, null throws
                // NullPointerException.
                return input.isPresent();
            }
        };
    }

    /**
     * @return a predicate which checks if an Optional has an absent value.
     */
    public static <T> Predicate<Optional<? extends T>> isAbsent() {
        return new Predicate<Optional<? extends T>>() {
            @Override
            public boolean apply(@Nullable final Optional<? extends T> input) {
                // Same precondition as isPresent; true for an absent Optional.
                return !input.isPresent();
            }
        };
    }

    private Predicates() {
        // Throwing here stops instances even through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
