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
}
