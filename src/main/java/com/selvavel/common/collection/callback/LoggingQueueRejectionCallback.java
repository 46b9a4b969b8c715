/*
 * Reports a rejection only by logging a warning with the queue's name, key, the number of rejected
 * tasks and the queue's current size; it keeps no state between calls.
 */
package com.selvavel.common.collection.callback;

import com.selvavel.common.collection.ProcessingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingQueueRejectionCallback implements QueueRejectionCallback {
    private static final Logger log = LoggerFactory.getLogger(LoggingQueueRejectionCallback.class);

    @Override
    public void handle(ProcessingQueue.PerKeyQueue queue, int rejectedTasksNumber) {
        log.warn("{} for key {} is full, rejecting {} elements from {}", queue.getName(), queue.getKey(), rejectedTasksNumber, queue.size());
    }
}
