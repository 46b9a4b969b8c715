/*
 * Contract for a keyed batching queue: elements go in under a key, a BatchProcessingFactory turns
 * each taken batch into a Runnable, and BatchConditionSupplier.wantNext decides whether the next
 * element joins the current batch.
 */
package com.selvavel.common.collection;

import java.util.Collection;

public interface BatchProcessingQueue<T> extends ProcessingQueue {
	
	void add(String key, T elem);
	void add(String key, Collection<T> elements);
	
	void push(String key, T elem);
	void push(String key, Collection<T> elements);
	
	void setBatchProcessingFactory(BatchProcessingFactory<T> factory);
	void setBatchConditionSupplier(BatchConditionSupplier<T> conditionSupplier);
	
	public static interface BatchProcessingFactory<T> {
		Runnable fromCollection(String key, Collection<T> elements);
	}
	
	public static interface BatchConditionSupplier<T> {
		boolean wantNext(String key, Collection<T> elems, T next);
	}

}
