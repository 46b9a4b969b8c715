package com.selvavel.common.utils;

import java.util.concurrent.Callable;

/**
 * Callable that runs the wrapped Runnable and returns null.
 */
public class CallableRunnableWrapper implements Callable<Void> {

    private final Runnable task;

    public CallableRunnableWrapper(Runnable task) {
        this.task = task;
    }

    @Override
    public Void call() {
        task.run();
        return null;
    }
}
