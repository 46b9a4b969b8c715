/*
 * Turns queue rejections into alarms, throttled per key. handle checks a per-key deadline, records
 * a new one, logs a warning, and then passes alarm creation to the injected executor, so the
 * lookup does not run on the thread that reported the rejection. The background task maps the key
 * to a tenant through a replaceable function that defaults to identity, asks the source provider
 * for a managed object, and creates an alarm for it when one is returned.
 */
package com.selvavel.common.collection.callback;

import com.selvavel.common.collection.ProcessingQueue;
import com.selvavel.common.service.AlarmCreator;
import com.selvavel.common.service.AlarmSourceProvider;
import com.selvavel.model.ManagedObject;
import com.selvavel.model.idtype.GId;
import com.selvavel.model.util.DateTimeUtils;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RaiseAlarmQueueRejectionCallback implements QueueRejectionCallback {
    private static final Logger log = LoggerFactory.getLogger(RaiseAlarmQueueRejectionCallback.class);

    private final AlarmCreator alarmCreator;
    private final AlarmSourceProvider sourceProvider;
    /**
     * Maps each key to the local time before which further rejections for that key produce no log
     * or alarm; entries are overwritten and never removed.
     */
    private final Map<String, DateTime> subqueuesDelayMap = Maps.newConcurrentMap();
    private final ExecutorService executorService;

    private Function<String, String> extractTenantFromKey = Function.identity();

    @Autowired
    public RaiseAlarmQueueRejectionCallback(AlarmCreator alarmCreator, AlarmSourceProvider sourceProvider, ExecutorService executorService) {
        this.alarmCreator = alarmCreator;
        this.sourceProvider = sourceProvider;
        this.executorService = executorService;
    }

    @Override
    public void handle(ProcessingQueue.PerKeyQueue queue, int rejectedTasksNumber) {
        // A rejection inside the delay window returns here, skipping both the warning and the
        // alarm.
        if (isWaiting(queue.getKey())) {
            return;
        }
        // The deadline is set before the alarm is submitted, so rejections that arrive while it is
        // still being created are already suppressed: a rejection at time t sets t plus one
        // minute, one at t plus 30 seconds is skipped, and one a minute or more later proceeds.
        delayNextAlarmCreation(queue.getKey());
        log.warn("{} for key {} is full, rejecting {} elements from {}", queue.getName(), queue.getKey(), rejectedTasksNumber, queue.size());
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                tryCreateAlarm(queue.getKey());
            }
        });
    }

    private void tryCreateAlarm(String queueKey) {
        // A null source means no alarm for this rejection, yet the deadline already set still
        // suppresses the key for the full delay.
        ManagedObject<GId> alarmSource = sourceProvider.getOrCreate(extractTenantFromKey.apply(queueKey));
        if (alarmSource != null) {
            alarmCreator.createFor(alarmSource, queueKey);
        }
    }

    private void delayNextAlarmCreation(String queueKey) {
        subqueuesDelayMap.put(queueKey, DateTimeUtils.nowDateTimeLocal().plusMinutes(DELAY_MINUTES));
    }

    private boolean isWaiting(String queueKey) {
        DateTime delay = subqueuesDelayMap.get(queueKey);
        // Once the deadline passes, the entry stays in the map but no longer blocks.
        return delay != null && delay.isAfterNow();
    }

    /**
     * The field is neither volatile nor guarded, so a change made here may not be seen by tasks
     * already running on executor threads.
     */
    public void setExtractTenantFromKey(Function<String, String> extractTenantFromKey) {
        this.extractTenantFromKey = extractTenantFromKey;
    }
}
