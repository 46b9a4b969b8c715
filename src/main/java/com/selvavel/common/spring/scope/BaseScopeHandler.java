package com.selvavel.common.spring.scope;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Enters the scope of a context unless it is the current one already, and leaves it after the task.
 */
public abstract class BaseScopeHandler<T> implements ScopeHandler<T> {

    @Override
    public <V> V doWithinScope(T context, Callable<V> task) throws Exception {
        if (Objects.equals(currentContext(), context)) {
            return task.call();
        }
        doEnterScope(context);
        try {
            return task.call();
        } finally {
            try {
                if (isMarkedForDestruction()) {
                    doDestroyScope();
                }
            } finally {
                doLeaveScope();
            }
        }
    }

    protected abstract T currentContext();

    protected abstract void doEnterScope(T context);

    /**
     * @return the context that was left
     */
    protected abstract T doLeaveScope();

    protected abstract boolean isMarkedForDestruction();

    protected abstract void doDestroyScope();
}
