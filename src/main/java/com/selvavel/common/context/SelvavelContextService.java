/*
 * Contract for a per-execution context that carries a tenant id and named attributes. Callers can
 * query the current context, run work right away inside a given, tenant-based or default context,
 * or wrap a task so that it runs inside a context later.
 */
package com.selvavel.common.context;

import java.util.Optional;
import java.util.concurrent.Callable;

public interface SelvavelContextService {

	String getDefaultTenantId();

	boolean isDefaultTenantId();

        boolean isDefaultTenantId(String tenantId);

	boolean isWithinContext();

	SelvavelContext getContext();

        /**
         * Get value of attribute of current execution.
         */
        <V> V get(SelvavelContextAttribute<V> attribute);
        
	<V> Callable<V> withinContext(Callable<V> task);

	/**
	 * withinContext variants only wrap the task and do not run it; the runWithin and callWithin
	 * variants run it immediately on the calling thread.
	 */
	Runnable withinContext(Runnable task);

	<V> Callable<V> withinContext(String tenantId, Callable<V> task);

	Runnable withinContext(String tenantId, Runnable task);

	<V> Callable<V> withinContext(SelvavelContext context, Callable<V> task);

	Runnable withinContext(SelvavelContext context, Runnable task);

	void runWithinContext(String tenantId, Runnable task);

	void runWithinDefaultContext(Runnable task);

	<V> V callWithinContext(String tenantId, Callable<V> task) throws Exception;

	void runWithinContext(SelvavelContext context, Runnable task);

	<V> V callWithinContext(SelvavelContext context, Callable<V> task) throws Exception;

	<V> V callWithinDefaultContext(Callable<V> task) throws Exception;

	<V> V callWithinContextUnchecked(SelvavelContext context, Callable<V> task);

	<V> V callWithinContextUnchecked(String tenantId, Callable<V> task);

        <V> V callWithinDefaultContextUnchecked(Callable<V> task);
        
        /**
         * Empty outside a context or when no support user context is attached.
         */
        Optional<SelvavelContext> getSupportUserContext();

}
