/*
 * Throttles rejection alarms per tenant. handle records the next allowed alarm time in an expiring
 * cache and, when an alarm is allowed, hands alarm creation to the injected executor. The
 * background task looks up the tenant's alarm source, and if it gets one it logs the message and
 * raises an alarm with it. handle is synchronized so the cache check and update happen atomically
 * across threads.
 */
package com.selvavel.common.collection.callback;

import com.selvavel.model.ManagedObject;
import com.selvavel.model.idtype.GId;
import com.selvavel.model.util.DateTimeUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.beans.ConstructorProperties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TaskRejectionRaiseAlarmCallback implements PendingTaskRejectionCallback {

    final static Logger log = LoggerFactory.getLogger(TaskRejectionRaiseAlarmCallback.class);

    final PendingTaskRejectionAlarmCreator alarmCreator;
    final TaskRejectionAlarmSourceProvider sourceProvider;
    private final ExecutorService executorService;
    /**
     * Per tenant, the time before which further alarms are suppressed; entries are dropped five
     * minutes after being written, after the one-minute window has ended.
     */
    private final Cache<String, DateTime> lastAlarmTimes = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();


    @Override
    public synchronized void handle(String tenantId, String rejectionMessage) {
        DateTime lastAlarmTime = this.lastAlarmTimes.getIfPresent(tenantId);
        // Fires when there is no entry or its time is no longer in the future; e.g. a call at
        // 10:00 stores 10:01, so calls before 10:01 are skipped and a call at 10:01 fires.
        if (lastAlarmTime == null || !lastAlarmTime.isAfterNow()) {
            lastAlarmTimes.put(tenantId, DateTimeUtils.nowLocal().plusMinutes(DELAY_MINUTES));
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    ManagedObject<GId> rejectionAlarmSource = sourceProvider.getOrCreate(tenantId);
                    // If no source comes back, nothing is logged or raised, but the throttle time
                    // stays set.
                    if (rejectionAlarmSource != null) {
                        log.warn(rejectionMessage);
                        alarmCreator.createFor(rejectionAlarmSource, rejectionMessage);
                    }
                }
            });
        }
    }

    @ConstructorProperties({"alarmCreator", "sourceProvider", "executorService"})
    @Autowired
    public TaskRejectionRaiseAlarmCallback(PendingTaskRejectionAlarmCreator alarmCreator, TaskRejectionAlarmSourceProvider sourceProvider, ExecutorService executorService) {
        this.alarmCreator = alarmCreator;
        this.sourceProvider = sourceProvider;
        this.executorService = executorService;
    }
}
