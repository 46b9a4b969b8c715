/*
 * Collects per-key traffic counters for a processing queue and periodically logs them from a
 * background scheduler. The queue calls the listener methods, which find or create a QueueMetadata
 * for the sub-queue key in a concurrent map and bump its counters and size. A watcher task
 * re-reads the check interval property every ten minutes and reschedules the logging task when the
 * value changes. The logging task and the listener methods share the map and its metadata objects
 * across threads, and each entry is logged and reset once its traffic or age crosses a configured
 * threshold.
 */
package com.selvavel.common.collection.logging;

import com.selvavel.common.collection.ProcessingQueue;
import com.selvavel.model.DateTimeConverter;
import com.selvavel.model.util.DateTimeUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class QueueLogger implements ProcessingQueue.ProcessingQueueListener {

    private static final Logger log = LoggerFactory.getLogger(QueueLogger.class);
    
    private final Environment environment;
    private final ScheduledExecutorService scheduler;
    
    // Guava caches reject null values, so missing properties are cached as empty
    private final LoadingCache<String, Optional<Integer>> config = CacheBuilder
            .newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build(
                    new CacheLoader<String, Optional<Integer>>() {
                        @Override
                        public Optional<Integer> load(String key) {
                            String property = environment.getProperty(key);
                            return property != null ? Optional.of(Integer.parseInt(property)) : Optional.<Integer>empty();
                        }
                    });
    
    /**
     * Keyed by sub-queue key; entries are added lazily by listener callbacks and dropped when the
     * sub-queue is removed.
     */
    private final Map<String, QueueMetadata> queuesMetadata = new ConcurrentHashMap<String, QueueMetadata>();
    /**
     * Starts null, so the first watcher run always counts as a change, even when the property is
     * missing and reads as -1.
     */
    private Integer checkInterval;
    private ScheduledFuture<?> scheduledFuture;

    public QueueLogger(final String queueName, final Environment environment) {
        this.environment = environment;
        // Two daemon threads let the watcher and the logging task run side by side, and they won't
        // keep the JVM alive.
        scheduler = Executors.newScheduledThreadPool(2, new ThreadFactoryBuilder().setNameFormat(queueName+"-logger-%d").setDaemon(true).build());
        // The watcher first runs one minute after construction and then every ten minutes, so
        // logging starts no earlier than about a minute plus one second.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                final Integer currentCheckInterval = Integer.parseInt(environment.getProperty( queueName +".logging.check.interval", "-1"));
                // Rescheduling happens only on a change; an unchanged interval leaves the running
                // task alone.
                if (!currentCheckInterval.equals(checkInterval)){
                    checkInterval = currentCheckInterval;
                    if (scheduledFuture != null) {
                        // The old task is cancelled before any new one is scheduled, so at most
                        // one logging task runs at a time.
                        scheduledFuture.cancel(true);
                    }
                    // Zero, negative or missing values switch logging off.
                    if (currentCheckInterval > 0) {
                        log.info("Scheduling new logger for {} every {} ms", queueName, currentCheckInterval);
                        scheduledFuture =  scheduler.scheduleAtFixedRate(logMetadata(queueName), 1000, currentCheckInterval, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }, 1, 10, TimeUnit.MINUTES);
    }
    
    
    private Runnable logMetadata(final String queueName) {
        return new Runnable() {
            @Override public void run() {
                for (Map.Entry<String, QueueMetadata> entry : queuesMetadata.entrySet()) {
                    final QueueMetadata metadata = entry.getValue();
                    // Defaults apply when the property is missing: 1000 items and 300000 ms (five
                    // minutes).
                    final int itemsThreshold = config.getUnchecked( queueName +".logging.threshold.items").orElse(1000);
                    final int intervalThreshold = config.getUnchecked( queueName +".logging.threshold.millis").orElse(300000);
                    // Example: added 600, started 300 and processed 100 sum to 1000, which meets
                    // the default item threshold, so the entry is logged even if it is younger
                    // than five minutes.
                    if (metadata.isQueueTrafficThresholdReached(itemsThreshold) || metadata.isOlderThen(intervalThreshold)) {
                        log.info("{} metadata for key {}: {}", queueName, entry.getKey(), metadata);
                        // Clearing resets the counters and the start time but not size, which is
                        // always the last reported queue length.
                        metadata.clear();
                    }
                }
            }
        };
    }

    
    @Override
    public void addedElementsTo(ProcessingQueue.PerKeyQueue queue, int count) {
        final QueueMetadata metadata = queueMetadataFor(queue.getKey());
        metadata.added(count);
        metadata.updateSize(queue.size());
    }

    @Override
    public void processingStarted(ProcessingQueue.PerKeyQueue queue, int count) {
        final QueueMetadata metadata = queueMetadataFor(queue.getKey());
        metadata.processingStarted(count);
        metadata.updateSize(queue.size());
    }

    @Override
    public void processingFinished(ProcessingQueue.PerKeyQueue queue, int count) {
        final QueueMetadata metadata = queueMetadataFor(queue.getKey());
        metadata.processingFinished(count);
        metadata.updateSize(queue.size());
    }

    @Override
    public void removedSubqueue(ProcessingQueue.PerKeyQueue queue) {
        queuesMetadata.remove(queue.getKey());
    }

    
    /**
     * computeIfAbsent makes creation atomic, so concurrent callbacks for a new key share one
     * metadata object.
     */
    private QueueMetadata queueMetadataFor(String key) {
        return queuesMetadata.computeIfAbsent(key, k -> new QueueMetadata());
    }

    /**
     * Returns the live map rather than a copy, so callers see, and can alter, the same entries the
     * logger uses.
     */
    public Map<String, QueueMetadata> getQueuesMetadata() {
        return queuesMetadata;
    }


    private static final class QueueMetadata {
        /**
         * size is a gauge overwritten on each callback; the other three are counts accumulated
         * since the last clear.
         */
        private final AtomicInteger size = new AtomicInteger(0);
        private final AtomicInteger added = new AtomicInteger(0);
        private final AtomicInteger started = new AtomicInteger(0);
        private final AtomicInteger processed = new AtomicInteger(0);
        
        /**
         * Marks the start of the current counting window and is reset by clear.
         */
        private DateTime sinceDateTime = DateTimeUtils.nowLocal();
        
        public void added(int count) {
            added.addAndGet(count);
        }
        public void processingStarted(int count) {
            started.addAndGet(count);
        }
        public void processingFinished(int count) {
            processed.addAndGet(count);
        }
        
        public void clear() {
            added.set(0);
            started.set(0);
            processed.set(0);
            sinceDateTime = DateTimeUtils.nowLocal();
        }
        
        public boolean isQueueTrafficThresholdReached(int threshold) {
            return added.get() + started.get() + processed.get() >= threshold; 
        }
        /**
         * Strictly greater: an entry exactly duration milliseconds old is not yet due.
         */
        public boolean isOlderThen(long duration) {
            return DateTimeUtils.nowLocal().getMillis() - sinceDateTime.getMillis() > duration;
        }
        
        public void updateSize(int size) {
            this.size.set(size);
        }
        
        @Override
        public String toString() {
            return "{size=" + size + ", added=" + added + ", started=" + started + ", processed=" + processed + ", sinceDateTime="
                    + DateTimeConverter.date2String(sinceDateTime) + "}";
        }
    }
}
