/*
 * Declares a keyed queue, extending ProcessingQueue, that takes single elements or collections per
 * key through add and push. A BatchProcessingFactory turns a key's batch into a Runnable, and a
 * BatchConditionSupplier answers wantNext from the key, the batch and the element last added.
 */
package com.selvavel.common.collection;

import java.util.Collection;

public interface BatchProcessingQueue<T> extends ProcessingQueue {

    void add(String key, T element);

    void add(String key, Collection<T> elements);

    void push(String key, T element);

    void push(String key, Collection<T> elements);

    void setBatchProcessingFactory(BatchProcessingFactory<T> batchFactory);

    void setBatchConditionSupplier(BatchConditionSupplier<T> batchCondition);

    public interface BatchProcessingFactory<T> {

        Runnable fromCollection(String key, Collection<T> batch);
    }

    public interface BatchConditionSupplier<T> {

        boolean wantNext(String key, Collection<T> batch, T lastAdded);
    }

}
