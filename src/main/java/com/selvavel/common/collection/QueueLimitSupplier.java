package com.selvavel.common.collection;

public interface QueueLimitSupplier {

    /**
     * Sets no bound: both the per-key and total limits are Long.MAX_VALUE.
     */
    QueueLimitSupplier UNLIMITED = new QueueLimitSupplier() {
        @Override
        public long limitFor(ProcessingQueue queue, String key) {
            return Long.MAX_VALUE;
        }

        @Override
        public long totalLimit() {
            return Long.MAX_VALUE;
        }
    };

    long limitFor(ProcessingQueue queue, String key);

    long totalLimit();

    /**
     * Whether adding to a full queue waits for room instead of rejecting the oldest waiting tasks.
     */
    default boolean blockOnLimit() {
        return false;
    }

    default boolean blockOnLimit(String key) {
        return blockOnLimit();
    }

    /**
     * The size at which adding for the key waits, when it blocks.
     */
    default long blockingLimitFor(ProcessingQueue queue, String key) {
        return limitFor(queue, key);
    }
}
