/*
 * Chooses which pending task a per-key subqueue hands out next by looking only at the first
 * limitOfTaken entries from its head and skipping any already taken; concurrencyLevel reports how
 * many of them can run together.
 */
package com.selvavel.common.collection;

import java.util.Iterator;

public class DefaultPendingTaskTakeStrategy implements TaskProcessingQueue.PendingTaskTakeStrategy {

	private final int limitOfTaken;

	public DefaultPendingTaskTakeStrategy(final int limitOfTaken) {
		this.limitOfTaken = limitOfTaken;
	}

	public DefaultPendingTaskTakeStrategy() {
		this.limitOfTaken = 1;
	}

	@Override
	public ProcessingQueue.PendingTask nextTask(final ProcessingQueue queue, final TaskProcessingQueue.ProcessingTaskQueue perKey) {
		final Iterator<ProcessingQueue.PendingTask> tasks = perKey.iterator();
		// Example with limit 2: a taken head and a free second entry returns the second; with
		// limit 1, a taken head yields null, so one task per key runs at a time.
		for (int i = 0; i < limitOfTaken && tasks.hasNext(); i++) {
			final ProcessingQueue.PendingTask next = tasks.next();
			if (next != null && !next.isTaken()) {
				return next;
			}
		}
		return null;
	}

	@Override
	public int concurrencyLevel(final ProcessingQueue queue, final TaskProcessingQueue.ProcessingTaskQueue perKey) {
		return Math.min(limitOfTaken, perKey.size());
	}
}
