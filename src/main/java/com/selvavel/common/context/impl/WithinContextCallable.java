/*
 * Callable that holds a prebuilt context and a task and, when called, runs the task inside that
 * context through the service. The context therefore goes with the task to whichever thread calls
 * it, and exceptions from the task propagate unchanged.
 */
package com.selvavel.common.context.impl;

import com.selvavel.common.context.SelvavelContext;
import com.selvavel.common.context.SelvavelContextService;

import java.util.concurrent.Callable;

public class WithinContextCallable<V> implements Callable<V> {

	private final SelvavelContextService contextService;
	private final SelvavelContext context;
	private final Callable<V> task;

	public WithinContextCallable(SelvavelContextService contextService, SelvavelContext context, Callable<V> task) {
		this.contextService = contextService;
		this.context = context;
		this.task = task;
	}

	@Override
	public V call() throws Exception {
		return contextService.callWithinContext(context, task);
	}

}
