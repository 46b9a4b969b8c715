/*
 * Fork/join task that runs call() inside a context chosen at construction and returns its value as
 * the task result, which join or invoke then yield.
 */
package com.selvavel.common.spring.concurrent;

import com.selvavel.common.context.SelvavelContext;
import com.selvavel.common.context.SelvavelContextBuilder;
import com.selvavel.common.context.SelvavelContextService;

import java.util.concurrent.RecursiveTask;

/**
 * Fork/join task that runs its work inside a context fixed when the task is created; subclasses
 * compute the result in call().
 */
public abstract class ContextRecursiveTask<V> extends RecursiveTask<V> {

    private final SelvavelContextService contextService;
    private final SelvavelContext context;

    public ContextRecursiveTask(SelvavelContextService contextService) {
        this.contextService = contextService;
        // The creating thread's context, not that of the fork/join worker that later runs compute.
        this.context = contextService.getContext();
    }

    public ContextRecursiveTask(SelvavelContextService contextService, SelvavelContext context) {
        this.contextService = contextService;
        this.context = context;
    }

    public ContextRecursiveTask(SelvavelContextService contextService, String context) {
        this.contextService = contextService;
        // Builds the context from the name alone; build gets no current context here, unlike the
        // name constructor of ContextRecursiveAction.
        this.context = SelvavelContextBuilder.aSelvavelContext(context).build();
    }

    @Override
    final protected V compute() {
        // compute is final, so subclasses cannot skip the context wrapping around call.
        return contextService.callWithinContextUnchecked(context, this::call);
    }

    protected abstract V call();

    public SelvavelContext getContext() {
        return context;
    }
}
