/*
 * Hook called with a per-key queue and the number of tasks it rejected; LOGGING is a shared
 * instance that only writes a warning.
 */
package com.selvavel.common.collection.callback;

import com.selvavel.common.collection.ProcessingQueue;

public interface QueueRejectionCallback {
    QueueRejectionCallback LOGGING = new LoggingQueueRejectionCallback();

    /**
     * Minutes RaiseAlarmQueueRejectionCallback waits before it logs or raises another alarm for
     * the same key.
     */
    int DELAY_MINUTES = 1;
    void handle(ProcessingQueue.PerKeyQueue queue, int rejectedTasksNumber);
}
