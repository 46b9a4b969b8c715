/*
 * Implements a Spring bean scope whose objects live in a per-thread container, created on first
 * access in each thread. Entering the scope pushes one shared marker onto a per-thread deque, and
 * leaving pops it. When the outermost entry is left, the thread's container is cleared, so beans
 * persist across nested entries until then. Destruction marking is not supported.
 */
package com.selvavel.common.spring.scope.thread;

import com.selvavel.common.spring.scope.BaseScopeHandler;
import com.selvavel.common.spring.scope.DefaultScopeContainer;
import com.selvavel.common.spring.scope.ScopeContainer;

import java.util.Deque;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingDeque;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * Allows objects to be bound to the current Thread.
 */
public class BasicThreadScope extends BaseScopeHandler<Object> implements Scope, ThreadScopeHandler {

	private final ThreadLocal<ScopeContainer> container = new ThreadLocal<ScopeContainer>() {

		@Override
		protected ScopeContainer initialValue() {
			return new DefaultScopeContainer();
		}
	};

	private final Object enterMarker = new Object();
	/**
	 * Counts each thread's nested scope entries. Every entry pushes the same marker object.
	 */
	private final ThreadLocal<Deque<Object>> depth = ThreadLocal.withInitial(LinkedBlockingDeque::new);

	public Object get(String name, ObjectFactory<?> objectFactory) {
		ScopeContainer scope = getScope();
		Object result = scope.getObject(name);
		// Only a null lookup calls the factory, so a factory that returns null is called again on
		// every get.
		if (result == null) {
			result = objectFactory.getObject();
			scope.putObject(name, result);
		}
		return result;
	}

	public Object remove(String name) {
		return getScope().removeObject(name);
	}

	public void registerDestructionCallback(String name, Runnable callback) {
		getScope().addDestructionCallback(name, callback);
	}

	public Object resolveContextualObject(String key) {
		return null;
	}

	public String getConversationId() {
		// The id is the thread's name, so two threads with the same name report the same id.
		return Thread.currentThread().getName();
	}

	public ScopeContainer getScope() {
		return container.get();
	}

	@Override
	protected Object currentContext() {
		final Object peek = depth.get().peek();
		// Outside any scope a new Object is returned on each call, so it never equals an earlier
		// result.
		return peek == null ? new Object() : peek;
	}

	@Override
	protected void doEnterScope(Object context) {
		depth.get().push(enterMarker);
	}

	@Override
	protected Object doLeaveScope() {
		try {
			return depth.get().pop();
		} catch (NoSuchElementException e) {
			throw new IllegalStateException("Not in a scope - cannot leave!");
		} finally {
			// Runs even when the pop fails, so leaving with no entries also clears the container.
			if (depth.get().isEmpty()) {
				container.get().clear();
			}
		}
	}

	@Override
	public void markScopeForDestruction() {
		// not supported
	}

	@Override
	protected boolean isMarkedForDestruction() {
		return false;
	}

	@Override
	protected void doDestroyScope() {
		// not supported
	}

}
