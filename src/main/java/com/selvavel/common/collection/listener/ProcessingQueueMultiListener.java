/*
 * Fans every queue event out to a list of listeners, calling each one in the order it was added,
 * first the ones given to the constructor and then any passed to addListener. Because the list is
 * copy-on-write, listeners can be added while events are being dispatched, and each dispatch walks
 * a snapshot taken when it starts. An exception thrown by a listener propagates out of forEach, so
 * the listeners after it do not see that event.
 */
package com.selvavel.common.collection.listener;

import com.selvavel.common.collection.ProcessingQueue.PerKeyQueue;
import com.selvavel.common.collection.ProcessingQueue.ProcessingQueueListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * {@link ProcessingQueueListener} implementation delegating all calls to all its subscribing
 * listeners.
 */
public class ProcessingQueueMultiListener implements ProcessingQueueListener {

    /**
     * Writes copy the backing array and reads never lock; a listener added twice is called twice
     * per event.
     */
    private final List<ProcessingQueueListener> listeners = new CopyOnWriteArrayList<ProcessingQueueListener>();

    @Autowired
    public ProcessingQueueMultiListener(List<ProcessingQueueListener> predefinedListeners) {
        // Copies the elements in list order, so later changes to the passed list are not seen
        // here.
        for (final ProcessingQueueListener listener : predefinedListeners) {
            listeners.add(listener);
        }
    }

    /**
     * May run concurrently with dispatch; an event already being delivered does not reach the new
     * listener.
     */
    public void addListener(ProcessingQueueListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addedElementsTo(final PerKeyQueue queue, final int count) {
        listeners.forEach(listener -> listener.addedElementsTo(queue, count));
    }

    @Override
    public void processingStarted(final PerKeyQueue queue, final int count) {
        listeners.forEach(listener -> listener.processingStarted(queue, count));
    }

    @Override
    public void processingFinished(final PerKeyQueue queue, final int count) {
        listeners.forEach(listener -> listener.processingFinished(queue, count));
    }

    @Override
    public void processingRejected(final PerKeyQueue queue, final int count) {
        listeners.forEach(listener -> listener.processingRejected(queue, count));
    }

    @Override
    public void createdSubqueue(final PerKeyQueue queue) {
        listeners.forEach(listener -> listener.createdSubqueue(queue));
    }

    @Override
    public void removedSubqueue(final PerKeyQueue queue) {
        listeners.forEach(listener -> listener.removedSubqueue(queue));
    }

}
