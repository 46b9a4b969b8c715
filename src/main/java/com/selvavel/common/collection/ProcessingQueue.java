package com.selvavel.common.collection;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * FIFO queue for delayed processing of incoming elements.
 *
 * Extended by key - elements with the same key will be processed in FIFO manner whereas
 * order of processing for elements with different keys in not defined and can vary
 */
public interface ProcessingQueue {

    /**
     * @return name of this processing queue
     */
    String getName();

    /**
     * @return total number of elements in this queue
     */
    long size();

    /**
     * @return total number of elements allowed in this queue
     */
    long totalLimit();

    /**
     * Get the size of this queue just for particular key
     *
     * @param key key to search
     * @return size of this key. Zero means that this queue don't exist any more or never was created.
     */
    int sizeFor(String key);

    /**
     * Indicates whether queue for particular key still exists. All queues that are empty are removed.
     *
     * @param key a key to check
     * @return true, if subqueue of this key exists, otherwise false
     */
    boolean exist(String key);

    /**
     * Blocking processing queue waits until they release space.
     *
     * @return true if is blocking, otherwise false
     */
    default boolean isBlocking() {
        // Queues that do not override this are treated as non-blocking. Such a queue does not wait
        // for space to be released once totalLimit() is reached.
        return false;
    }

    /**
     * Pause processing of elements of particular key
     *
     * @param key      key to pause
     * @param duration pause duration
     * @param unit     pause duration unit
     */
    void holdFor(String key, long duration, TimeUnit unit);

    /**
     * Indicates wether processing for this key is locked due to recent failure or other problem
     *
     * @param key the key to check
     * @return true, if whole key is locked, otherwise false
     */
    boolean isLocked(String key);

    /**
     * @return number of threads allocated to process elements in this queue
     */
    int concurrencyLevel();

    /**
     * Immediately returns element if one is present or <code>null</code> otherwise
     *
     * @return a pending tasks or <code>null</code> if none present
     * @throws InterruptedException
     */
    PendingTask poll() throws InterruptedException;

    /**
     * Wait given time for a pending task, then returns one if present or <code>null</code> otherwise if none present.
     *
     * @param timeout timeout
     * @param unit    timeout unit
     * @return extracted pending task
     * @throws InterruptedException
     */
    PendingTask take(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * @return collection of waiting keys
     */
    Set<String> keys();

    /**
     * @return list of queues
     */
    Collection<? extends PerKeyQueue> queues();

    /**
     * Purges all elements of particular key
     *
     * @param key a key to purge
     */
    void purge(String key);

    /**
     * Processing queue listener. Is notified about all changes within process queues.
     */
    interface ProcessingQueueListener {

        /**
         * No-op listener - does nothing
         */
        static final ProcessingQueueListener NO_OP_LISTENER = new ProcessingQueueListener() {};

        /**
         * Notifies about added elements to given queue and new size of this queue
         *
         * @param queue   source queue
         * @param newSize new size of the queue
         */
        default void addedElementsTo(PerKeyQueue queue, int newSize) {
        }

        /**
         * Notifies about started processing i.e. taking the first element to process. This can be called multiple times
         * because some keys can be excluded and tasks can be put back to the queue.
         *
         * @param queue   source queue
         * @param newSize new size of a whole queue
         */
        default void processingStarted(PerKeyQueue queue, int newSize) {
        }

        /**
         * Notifies about finished processing
         *
         * @param queue   source queue
         * @param newSize new size of a whole queue
         */
        default void processingFinished(PerKeyQueue queue, int newSize) {
        }

        /**
         * Notifies about rejected processing
         *
         * @param queue   source queue
         * @param newSize new size of a whole queue
         */
        default void processingRejected(PerKeyQueue queue, int newSize) {
        }

        /**
         * Notifies about creation of new subqueue. After creating new subqueue all further operations can happen.
         *
         * @param queue subqueue
         */
        default void createdSubqueue(PerKeyQueue queue) {
        }

        /**
         * Notifies about removing subqueue. This will be fired always when subqueue is becoming empty.
         *
         * @param queue subqueue
         */
        default void removedSubqueue(PerKeyQueue queue) {
        }
    }

    /**
     * Pending task that needs to be finished for given key.
     * <p> Can be in one of following states:
     * <ol>
     * <li>pending (as the team is waiting to be taken)
     * <li>done (task has been taken and confirmed as done)
     * <li>rejected (task has been rejectd and the team returns to pending state)
     * </ol>
     */
    interface PendingTask extends Runnable {

        /**
         * @return key
         */
        String getKey();

        /**
         * @return returns true when task is done
         */
        boolean isDone();

        /**
         * Sets this task back to pending state
         */
        void reject();

        /**
         * Take the task
         */
        PendingTask take();

        /**
         * @return true, if task was taken to process.
         */
        boolean isTaken();
    }

    /**
     * Represents subqueue pipeline within processing queue
     */
    interface PerKeyQueue {

        /**
         * @return assigned key
         */
        String getKey();

        /**
         * @return name of this processing queue
         */
        String getName();

        /**
         * @return number of elements currently in this queue
         */
        int size();

        /**
         * @return true if no elements present in the queue
         */
        default boolean isEmpty() {
            // This is derived from size() and is never stored. A subclass that overrides size()
            // therefore changes this result too, and an empty subqueue reports true here until it
            // is removed.
            return size() == 0;
        }
    }
}
