/*
 * Keeps the current SelvavelContext in a thread-local and runs tasks inside it. Each run or call
 * path builds a context and merges it with any enclosing one in enterContext, which also publishes
 * it to the thread-local and the logging MDC. The tenant scope handler then runs the task, and
 * leaveContext either restores the outer context or, at the outermost level, clears the MDC keys,
 * the thread-local and the scope container. The withinContext methods merge the context at wrap
 * time and return WithinContextRunner or WithinContextCallable, which call back into this service
 * when executed, possibly on another thread.
 */
package com.selvavel.common.context.impl;

import com.selvavel.common.context.SelvavelContext;
import com.selvavel.common.context.SelvavelContextAttribute;
import com.selvavel.common.context.SelvavelContextBuilder;
import com.selvavel.common.context.SelvavelContextService;
import com.selvavel.common.spring.scope.DefaultScopeContainer;
import com.selvavel.common.spring.scope.tenant.TenantScopeHandler;
import com.selvavel.common.utils.CallableRunnableWrapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.NamedThreadLocal;

public class SelvavelContextServiceImpl implements SelvavelContextService, InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(SelvavelContextServiceImpl.class);
	
        /**
         * Context of the current thread; null means the thread is outside any context. Only
         * enterContext sets it, and only leaveContext resets it.
         */
        private final ThreadLocal<SelvavelContext> localContext = new NamedThreadLocal<>("selvavelLocalContext");

        /**
         * Runs tasks in the tenant scope and supplies the default tenant id; the no-argument
         * constructor leaves it null.
         */
        private final TenantScopeHandler scopeHandler;

        protected SelvavelContextServiceImpl() {
            scopeHandler = null;
        }
        
        public SelvavelContextServiceImpl(TenantScopeHandler scopeHandler) {
                this.scopeHandler = scopeHandler;
        }

        @Override
        public void afterPropertiesSet() throws Exception {
        }
	
	@Override
	public String getDefaultTenantId() {
		return scopeHandler.getScopeHolder().getDefaultTenantId();
	}

	@Override
	public boolean isDefaultTenantId() {
	    // Throws IllegalStateException through getContext when called outside a context.
	    return isDefaultTenantId(getContext().getTenantId());
	}

        @Override
        public boolean isDefaultTenantId(String tenantId) {
            // The comparison starts from the default id, so a null tenantId gives false instead of
            // throwing.
            return getDefaultTenantId().equals(tenantId);
        }
        
	@Override
	public boolean isWithinContext() {
		return doGetContext() != null;
	}

	@Override
	public SelvavelContext getContext() {
		SelvavelContext context = doGetContext();
		if (context == null) {
			throw new IllegalStateException("Not within any context!");
		}
		return context;
	}

	private SelvavelContext doGetContext() {
		return localContext.get();
	}
        
        /**
         * Get attribute's value of current execution
         */
        @Override
        public <V> V get(SelvavelContextAttribute<V> attribute) {
            // Throws outside a context instead of returning null.
            return getContext().get(attribute);
        }

	@Override
	public void runWithinContext(String tenantId, final Runnable task) {
		// Uses build() rather than buildValid(); buildNewContext applies buildValid when the
		// context is entered.
		runWithinContext(SelvavelContextBuilder.aSelvavelContext(tenantId).build(), task);
	}

	@Override
	public void runWithinDefaultContext(Runnable task) {
		runWithinContext(SelvavelContextBuilder.aSelvavelContext(getDefaultTenantId()).buildValid(), task);
	}

	@Override
	public <V> V callWithinContext(String tenantId, final Callable<V> task) throws Exception {
		return callWithinContext(SelvavelContextBuilder.aSelvavelContext(tenantId).build(), task);
	}

	@Override
	public void runWithinContext(final SelvavelContext context, Runnable task) {
		// Runnable cannot declare checked exceptions, so runtime exceptions pass through unchanged
		// and any checked exception is wrapped in RuntimeException.
		try {
			callWithinContext(context, new CallableRunnableWrapper(task));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <V> V callWithinContext(final SelvavelContext context, final Callable<V> task) throws Exception {
		// Captured before entering so that the exact outer context, or null at top level, is
		// restored in the finally block.
		final SelvavelContext previousContext = doGetContext();
		SelvavelContext newContext = enterContext(previousContext, context);
		try {
                        // The tenant id is read from the merged context's TENANT_ATTR, not from
                        // the passed context directly.
                        return scopeHandler.doWithinScope(newContext.get(SelvavelContextAttribute.TENANT_ATTR).getTenantId(), task);
		} finally {
			// Runs even when the task throws, so the thread never keeps this context after the
			// call returns.
			leaveContext(previousContext, newContext);
		}
	}

	@Override
	public <V> V callWithinDefaultContext(Callable<V> task) throws Exception {
		return callWithinContext(SelvavelContextBuilder.aSelvavelContext(getDefaultTenantId()).buildValid(), task);
	}

	@Override
	public <V> V callWithinContextUnchecked(final SelvavelContext context, final Callable<V> task) {
		try {
			return callWithinContext(context, task);
		} catch (Exception ex) {
			// Runtime exceptions and errors are rethrown as they are; only checked exceptions
			// reach the RuntimeException wrapper below.
			Throwables.propagateIfPossible(Preconditions.checkNotNull(ex));
			throw new RuntimeException(ex);
		}
	}

	@Override
	public <V> V callWithinContextUnchecked(String tenantId, final Callable<V> task) {
		return callWithinContextUnchecked(SelvavelContextBuilder.aSelvavelContext(tenantId).buildValid(), task);
	}

        @Override
        public <V> V callWithinDefaultContextUnchecked(Callable<V> task) {
		return callWithinContextUnchecked(SelvavelContextBuilder.aSelvavelContext(getDefaultTenantId()).buildValid(), task);
        }
        
        @Override
        public Optional<SelvavelContext> getSupportUserContext() {
            // isSupportUser reads through getContext, which throws outside a context, so
            // isWithinContext is checked first.
            if (isWithinContext() && isSupportUser()) {
                SelvavelContext supportUserContext = getContext().get(SelvavelContextAttribute.SUPPORT_USER_ATTR);
                return Optional.ofNullable(supportUserContext);
            } else {
                return Optional.empty();
            }
        }

        public boolean isSupportUser() {
            SelvavelContext supportUserContext = get(SelvavelContextAttribute.SUPPORT_USER_ATTR);
            return supportUserContext != null;
        }
        
	private SelvavelContext enterContext(final SelvavelContext previousContext, final SelvavelContext context) {
		SelvavelContext newContext = buildNewContext(previousContext, context);
		assignMDC(newContext);
		localContext.set(newContext);
		return newContext;
	}

	private void assignMDC(SelvavelContext newContext) {
		// Fallback values keep all three MDC keys set; for example, a context with no username is
		// logged as internal_call.
		MDC.put("tenant", MoreObjects.firstNonNull(newContext.getTenantId(), "not_in_context"));
		MDC.put("user", MoreObjects.firstNonNull(newContext.getUsername(), "internal_call"));
		MDC.put("requestId", MoreObjects.firstNonNull(newContext.get(SelvavelContextAttribute.REQUEST_ID_ATTR), ""));
	}

	private SelvavelContext buildNewContext(final SelvavelContext previousContext, final SelvavelContext context) {
		if (previousContext == null) {
			// Only the outermost context gets a fresh DefaultScopeContainer. Nested contexts are
			// built with buildValid(previousContext), which receives the outer context.
			return SelvavelContextBuilder.aSelvavelContext(context).withAttr(SelvavelContextAttribute.SCOPE_CONTAINER, new DefaultScopeContainer()).buildValid();
		}
		return SelvavelContextBuilder.aSelvavelContext(context).buildValid(previousContext);
	}

	private void leaveContext(final SelvavelContext previousContext, final SelvavelContext newContext) {
		// The outermost exit clears the MDC keys, the thread-local and the scope container. A
		// nested exit instead puts back the outer context and its MDC values.
		if (previousContext == null) {
			MDC.remove("tenant");
			MDC.remove("user");
			MDC.remove("requestId");
			localContext.remove();
			newContext.get(SelvavelContextAttribute.SCOPE_CONTAINER).clear();
		} else {
			assignMDC(previousContext);
			localContext.set(previousContext);
		}
	}

	@Override
	public Runnable withinContext(final SelvavelContext context, Runnable task) {
		// The merge with the caller's current context happens now, at wrap time, so the returned
		// task carries it even when it runs on another thread. When it runs, callWithinContext
		// merges it again with whatever context that thread has.
		return new WithinContextRunner(this, buildNewContext(doGetContext(), context), task);
	}

	@Override
	public <V> Callable<V> withinContext(final SelvavelContext context, final Callable<V> task) {
		return new WithinContextCallable<>(this, buildNewContext(doGetContext(), context), task);
	}

	@Override
	public <V> Callable<V> withinContext(Callable<V> task) {
		// Captures the caller's current context as it is.
		return withinContext(doGetContext(), task);
	}

	@Override
	public Runnable withinContext(Runnable task) {
		return withinContext(doGetContext(), task);
	}

	@Override
	public <V> Callable<V> withinContext(String tenantId, Callable<V> task) {
		return withinContext(SelvavelContextBuilder.aSelvavelContext(tenantId).build(), task);
	}

	@Override
	public Runnable withinContext(String tenantId, Runnable task) {
		return withinContext(SelvavelContextBuilder.aSelvavelContext(tenantId).build(), task);
	}


}
