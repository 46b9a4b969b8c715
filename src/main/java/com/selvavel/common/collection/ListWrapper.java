/*
 * Adds the index-based List operations to CollectionWrapper, forwarding each call unchanged to the
 * wrapped list so a subclass can override just the calls it needs to intercept.
 */
package com.selvavel.common.collection;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ListWrapper<T extends List<E>, E> extends CollectionWrapper<T, E> implements List<E> {

    public ListWrapper(T wrapped) {
        super(wrapped);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return wrapped.addAll(index, c);
    }

    @Override
    public E get(int index) {
        return wrapped.get(index);
    }

    @Override
    public E set(int index, E element) {
        return wrapped.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        wrapped.add(index, element);
    }

    @Override
    public E remove(int index) {
        return wrapped.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return wrapped.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return wrapped.lastIndexOf(o);
    }

    /**
     * The iterator comes straight from the wrapped list, so add, set or remove done through it
     * bypass any overrides in a subclass of this wrapper.
     */
    @Override
    public ListIterator<E> listIterator() {
        return wrapped.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return wrapped.listIterator(index);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // The sub-list is the wrapped list's own view and is not wrapped again, so edits through
        // it also skip this class's overrides.
        return wrapped.subList(fromIndex, toIndex);
    }
}
