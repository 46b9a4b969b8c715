/*
 * Executor service that can report a snapshot of its thread and queue usage.
 */
package com.selvavel.common.spring.concurrent;

import java.util.concurrent.ExecutorService;

import lombok.Value;

public interface AuditableExecutorService extends ExecutorService {

    Audit getAudit();

    @Value
    public static class Audit {
        private final int activeThreadsNumber, maxThreadsNumber, currentQueueSize, maxQueueSize;

        @Override
        public String toString() {
            // Example: Audit(3, 20, 5, 20) prints "activeThreadsNumber=3/20, queueSize=5/20";
            // lombok's constructor takes fields in declaration order.
            return String.format("activeThreadsNumber=%s/%s, queueSize=%s/%s", activeThreadsNumber, maxThreadsNumber, currentQueueSize, maxQueueSize);
        }
    }

}
