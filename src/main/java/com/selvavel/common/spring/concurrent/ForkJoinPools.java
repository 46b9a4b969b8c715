/*
 * Helpers that submit ForkJoinTasks to a pool and join them, plus a lazily built pool of its own.
 * invokeAll pairs the lazy submitAll with joinAll, and joinAll copies the tasks first, so every
 * task is submitted before any is joined.
 */
package com.selvavel.common.spring.concurrent;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

public class ForkJoinPools {

    /**
     * ForkJoinPool.submit returns the task it was given, so the function maps each task to itself
     * after scheduling it.
     */
    public static <T> Function<ForkJoinTask<T>, ForkJoinTask<T>> submitTo(final ForkJoinPool pool) {
        Preconditions.checkNotNull(pool != null, "pool can't be null");
        return new Function<ForkJoinTask<T>, ForkJoinTask<T>>() {
            @Override
            public ForkJoinTask<T> apply(ForkJoinTask<T> task) {
                return pool.submit(task);

            }
        };
    }

    public static <T> Collection<T> invokeAll(Iterable<? extends ForkJoinTask<T>> tasks, final ForkJoinPool pool) {
        return joinAll(submitAll(tasks, pool));
    }

    /**
     * Joins in reverse order, so the results come back reversed: tasks a, b, c give the results of
     * c, b, a.
     */
    public static <T> Collection<T> joinAll(Iterable<? extends ForkJoinTask<T>> tasks) {
        List<T> result = new ArrayList<>();
        FluentIterable.from(ImmutableList.copyOf(tasks).reverse())
                .transform(ForkJoinPools.<T>join())
                .copyInto(result);
        return result;
    }

    private static <T> Function<? super ForkJoinTask<T>, T> join() {
        return new Function<ForkJoinTask<T>, T>() {
            @Override
            public T apply(ForkJoinTask<T> input) {
                return input.join();
            }
        };
    }

    /**
     * This is lazy: nothing is submitted until the returned iterable is iterated, and each new
     * iteration submits the tasks again.
     */
    public static <T> FluentIterable<ForkJoinTask<T>> submitAll(Iterable<? extends ForkJoinTask<T>> tasks, final ForkJoinPool pool) {
        return FluentIterable.from(tasks).transform(submitTo(pool));
    }

    /**
     * Holder class: class initialization builds the pool once, on the first common() call. It is a
     * separate pool from ForkJoinPool.commonPool().
     */
    private static class Singleton {
        private static final ForkJoinPool pool = new ForkJoinPool();
    }

    public static ForkJoinPool common(){
        return Singleton.pool;
    }
}
