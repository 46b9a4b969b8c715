/*
 * Fork/join action that fixes a context when constructed and runs the subclass's call() inside it
 * on whichever worker executes it. compute is final, so every execution goes through the context
 * service.
 */
package com.selvavel.common.spring.concurrent;

import com.selvavel.common.context.SelvavelContext;
import com.selvavel.common.context.SelvavelContextBuilder;
import com.selvavel.common.context.SelvavelContextService;

import java.util.concurrent.RecursiveAction;

public abstract class ContextRecursiveAction extends RecursiveAction {

    private final SelvavelContextService contextService;
    private final SelvavelContext context;

    public ContextRecursiveAction(SelvavelContextService contextService) {
        this.contextService = contextService;
        // The creating thread's current context, not that of the worker that later runs compute.
        this.context = contextService.getContext();
    }

    public ContextRecursiveAction(SelvavelContextService contextService, SelvavelContext context) {
        this.contextService = contextService;
        this.context = context;
    }

    public ContextRecursiveAction(SelvavelContextService contextService, String context) {
        this.contextService = contextService;
        // Builds a context from the given name, passing the caller's current context to build.
        this.context = SelvavelContextBuilder.aSelvavelContext(context).build(contextService.getContext());
    }

    @Override
    final protected void compute() {
        contextService.runWithinContext(context, new Runnable() {
            @Override
            public void run() {
                call();
            }
        });
    }

    protected abstract void call();

    public SelvavelContext getContext() {
        return context;
    }
}
