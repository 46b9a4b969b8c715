/*
 * Makes any Iterable usable as this type by forwarding iteration to the wrapped instance, which
 * subclasses reach through the protected field.
 */
package com.selvavel.common.collection;

import java.util.Iterator;

public class IterableWrapper<T extends Iterable<E>, E> implements Iterable<E> {
    protected final T wrapped;

    public IterableWrapper(T wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public Iterator<E> iterator() {
        return wrapped.iterator();
    }
}
