/*
 * Tests how the queue listeners and rejection callbacks behave. A QueueLogger and a recording
 * listener are combined in a ProcessingQueueMultiListener and passed to a
 * ConcurrentTaskProcessingQueue, so adding, polling and purging under one key feeds both of them.
 * The two logging callbacks are checked by capturing their logback output. The alarm callbacks are
 * checked so that a repeated rejection for the same key or tenant raises no second alarm within
 * the test, and a tenant without an alarm source raises none.
 */
package com.selvavel.common.collection.callback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.collection.ConcurrentTaskProcessingQueue;
import com.selvavel.common.collection.ProcessingQueue.PerKeyQueue;
import com.selvavel.common.collection.ProcessingQueue.ProcessingQueueListener;
import com.selvavel.common.collection.QueueLimitSupplier;
import com.selvavel.common.collection.listener.ProcessingQueueMultiListener;
import com.selvavel.common.collection.logging.QueueLogger;
import com.selvavel.common.service.AlarmCreator;
import com.selvavel.common.service.AlarmSourceProvider;
import com.selvavel.model.ManagedObject;
import com.selvavel.model.idtype.GId;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.StandardEnvironment;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

class QueueListenersAndCallbacksTest {

    /**
     * Attaches an in-memory appender to the logback logger of the given class, so a test can read
     * what that class logged. The appender is started first because logback does not hand events
     * to an appender that has not been started.
     */
    private static ListAppender<ILoggingEvent> capture(Class<?> type) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(type)).addAppender(appender);
        return appender;
    }

    /**
     * Returns the messages with their placeholders filled in, in the order they were logged.
     */
    private static List<String> messages(ListAppender<ILoggingEvent> appender) {
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    /**
     * Builds a stub subqueue with a fixed name "queue" and size 5. The 5 shows up in the expected
     * rejection message "rejecting 2 elements from 5".
     */
    private static PerKeyQueue perKey(String key) {
        return new PerKeyQueue() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public String getName() {
                return "queue";
            }

            @Override
            public int size() {
                return 5;
            }
        };
    }

    @Test
    void queueLoggerCountsPerKeyThroughTheMultiListener() throws Exception {
        QueueLogger logger = new QueueLogger("counted", new StandardEnvironment());
        List<String> events = new ArrayList<>();
        // The QueueLogger is passed in through the constructor and the recording listener is added
        // afterwards; both are expected to receive the same subqueue events.
        ProcessingQueueMultiListener listeners = new ProcessingQueueMultiListener(List.of(logger));
        listeners.addListener(new ProcessingQueueListener() {
            @Override
            public void createdSubqueue(PerKeyQueue queue) {
                events.add("created " + queue.getKey());
            }

            @Override
            public void removedSubqueue(PerKeyQueue queue) {
                events.add("removed " + queue.getKey());
            }
        });
        // With QueueLimitSupplier.UNLIMITED, both adds under "a" are expected to be accepted and
        // not passed to the LOGGING callback.
        ConcurrentTaskProcessingQueue queue = new ConcurrentTaskProcessingQueue("counted", QueueLimitSupplier.UNLIMITED, listeners, QueueRejectionCallback.LOGGING);
        queue.add("a", () -> "1");
        queue.add("a", () -> "2");
        // poll hands back one task and run executes it. The counts become added=2, started=1,
        // processed=1, which leaves size=1.
        queue.poll().run();

        // The cast picks the String.valueOf(Object) overload. Only the prefix up to the comma is
        // checked, because more entries follow it.
        String metadata = String.valueOf((Object) logger.getQueuesMetadata().get("a"));
        assertTrue(metadata.startsWith("{size=1, added=2, started=1, processed=1,"), metadata);
        // Purging the key removes the subqueue. The logger drops its metadata and the recording
        // listener sees "removed a".
        queue.purge("a");
        assertFalse(logger.getQueuesMetadata().containsKey("a"));
        // There is only one "created" event even though there were two adds, so the subqueue is
        // created on the first add only.
        assertEquals(List.of("created a", "removed a"), events);
    }

    @Test
    void loggingCallbacks() {
        ListAppender<ILoggingEvent> queueLog = capture(LoggingQueueRejectionCallback.class);
        QueueRejectionCallback.LOGGING.handle(perKey("k"), 2);
        assertEquals(List.of("queue for key k is full, rejecting 2 elements from 5"), messages(queueLog));

        ListAppender<ILoggingEvent> tenantLog = capture(LogPendingTaskRejectionCallback.class);
        new LogPendingTaskRejectionCallback().handle("t1", "too many");
        assertEquals(List.of("System is rejecting tasks for tenant t1. too many"), messages(tenantLog));
    }

    @Test
    void alarmsAtMostOnceAMinutePerKeyOrTenant() {
        List<String> alarms = new ArrayList<>();
        ManagedObject<GId> source = new ManagedObject<>();
        AlarmSourceProvider sources = tenant -> "none".equals(tenant) ? null : source;
        AlarmCreator creator = (mo, name) -> alarms.add(name);
        // The direct executor runs the alarm work on the calling thread, so the alarms list is
        // filled before the assertions read it.
        RaiseAlarmQueueRejectionCallback perKey = new RaiseAlarmQueueRejectionCallback(creator, sources, MoreExecutors.newDirectExecutorService());
        perKey.handle(perKey("t1-a"), 1);
        // This repeats the rejection for "t1-a" and is expected to raise no second alarm. "t1-b"
        // is a different key and raises its own alarm.
        perKey.handle(perKey("t1-a"), 1);
        perKey.handle(perKey("t1-b"), 1);
        // Every key now maps to the tenant "none", for which the source provider returns null. The
        // rejection for "t1-c" therefore raises nothing.
        perKey.setExtractTenantFromKey(key -> "none");
        perKey.handle(perKey("t1-c"), 1);
        assertEquals(List.of("t1-a", "t1-b"), alarms);

        alarms.clear();
        // In the per-tenant variant the message passed to handle becomes the alarm text the
        // creator records.
        TaskRejectionRaiseAlarmCallback perTenant = new TaskRejectionRaiseAlarmCallback((mo, message) -> alarms.add(message),
                tenant -> "none".equals(tenant) ? null : source, MoreExecutors.newDirectExecutorService());
        perTenant.handle("t1", "t1 rejected");
        // The repeat for "t1" is suppressed and "none" has no alarm source, so only the first "t1"
        // message and the "t2" message are recorded.
        perTenant.handle("t1", "t1 rejected again");
        perTenant.handle("t2", "t2 rejected");
        perTenant.handle("none", "none rejected");
        assertEquals(List.of("t1 rejected", "t2 rejected"), alarms);
    }
}
