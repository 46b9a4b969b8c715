/*
 * Callback taking a tenant id and a message, plus a shared delay constant in minutes.
 */
package com.selvavel.common.collection.callback;

public interface PendingTaskRejectionCallback {
    int DELAY_MINUTES = 1;
    void handle(String tenantId, String message);
}
