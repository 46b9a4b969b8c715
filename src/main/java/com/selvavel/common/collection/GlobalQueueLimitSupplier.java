/*
 * Reads one global queue limit from a Spring Environment property, with a default of one million
 * when it is unset, and caches the value for ten minutes, so property changes take effect within
 * that window. The total limit is that value, and each key's share is the total split evenly
 * across the queue's current keys.
 */
package com.selvavel.common.collection;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.TimeUnit;

import org.springframework.core.env.Environment;

public class GlobalQueueLimitSupplier implements QueueLimitSupplier {

    private static final long DEFAULT_QUEUE_LIMIT = 1000000;
    private final Supplier<Long> limit;

    public GlobalQueueLimitSupplier(final Environment environment, final String property) {
        this.limit = Suppliers.memoizeWithExpiration(new Supplier<Long>() {
            @Override
            public Long get() {
                return environment.getProperty(property, Long.class, DEFAULT_QUEUE_LIMIT);
            }
        }, 10, TimeUnit.MINUTES);
    }

    @Override
    public long limitFor(ProcessingQueue queue, String key) {
        // Integer division by the current key count: a limit of 1000000 with 3 keys gives each key
        // 333333, and an empty key set throws ArithmeticException.
        return limit.get() / queue.keys().size();
    }

    @Override
    public long totalLimit() {
        return limit.get();
    }
}
