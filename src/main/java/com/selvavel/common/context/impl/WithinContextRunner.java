/*
 * Runnable counterpart of WithinContextCallable: run passes the stored context and task to
 * runWithinContext, so checked failures surface as RuntimeException.
 */
package com.selvavel.common.context.impl;

import com.selvavel.common.context.SelvavelContext;
import com.selvavel.common.context.SelvavelContextService;

public class WithinContextRunner implements Runnable {

	private final SelvavelContextService contextService;
	private final SelvavelContext context;
	private final Runnable task;

	public WithinContextRunner(SelvavelContextService contextService, SelvavelContext context, Runnable task) {
		this.contextService = contextService;
		this.context = context;
		this.task = task;
	}

	@Override
	public void run() {
		contextService.runWithinContext(context, task);
	}
}
