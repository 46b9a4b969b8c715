/*
 * Handles rejected tasks for a tenant only by writing a warning log line that names the tenant and
 * appends the given message.
 */
package com.selvavel.common.collection.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogPendingTaskRejectionCallback implements PendingTaskRejectionCallback {

    private static final Logger log = LoggerFactory.getLogger(LogPendingTaskRejectionCallback.class);

    @Override
    public void handle(String tenantId, String rejectionMessage) {
        log.warn("System is rejecting tasks for tenant " + tenantId + ". " + rejectionMessage);
    }
}
