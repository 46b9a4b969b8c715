/*
 * Runs each submitted task at once on the calling thread instead of queueing it. add and push
 * behave the same and ignore the key. The Callable forms return a future that is already complete
 * with the task's result or the exception it threw. Nothing is ever held, so sizes and limits
 * report zero, exist and isLocked report false, poll and take return null, keys and queues are
 * empty, and holdFor and purge do nothing.
 */
package com.selvavel.common.collection;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class DirectExecutionTaskProcessingQueue implements TaskProcessingQueue {

    private final String name;

    public DirectExecutionTaskProcessingQueue(String name) {
        this.name = name;
    }

    @Override
    public <T> ListenableFuture<T> add(String key, Callable<T> t) {
        return execute(t);
    }

    /**
     * Calls the task synchronously, so the future is done before it is returned. Any Exception the
     * task throws becomes the future's failure instead of being thrown to the caller, while an
     * Error still propagates.
     */
    private <T> ListenableFuture<T> execute(Callable<T> t) {
        SettableFuture<T> future = SettableFuture.create();
        try {
            future.set(t.call());
        } catch (Exception ex) {
            future.setException(ex);
        }
        return future;
    }

    @Override
    public void add(String key, Runnable t) {
        execute(t);
    }

    private void execute(Runnable t) {
        // Adapts the Runnable to a Callable that returns null so it reuses the same exception
        // capture; the resulting future is not kept, so the caller gets no result or failure back.
        execute(() -> {
            t.run();
            return null;
        });
    }

    @Override
    public <T> ListenableFuture<T> push(String key, Callable<T> t) {
        return execute(t);
    }

    @Override
    public void push(String key, Runnable t) {
        execute(t);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long size() {
        // Tasks finish before add or push returns, so nothing is ever pending.
        return 0;
    }

    @Override
    public long totalLimit() {
        return 0;
    }

    @Override
    public int sizeFor(String key) {
        return 0;
    }

    @Override
    public boolean exist(String key) {
        return false;
    }

    @Override
    public void holdFor(String key, long time, TimeUnit unit) {
    }

    @Override
    public boolean isLocked(String key) {
        return false;
    }

    @Override
    public int concurrencyLevel() {
        return 0;
    }

    @Override
    public PendingTask poll() throws InterruptedException {
        return null;
    }

    @Override
    public PendingTask take(long timeout, TimeUnit unit) throws InterruptedException {
        return null;
    }

    @Override
    public Set<String> keys() {
        return ImmutableSet.of();
    }

    @Override
    public Collection<? extends PerKeyQueue> queues() {
        return Collections.emptyList();
    }

    @Override
    public void purge(String key) {
    }
}
