/*
 * Makes any Collection usable through the Collection interface by forwarding each operation shown
 * here to the wrapped instance inherited from IterableWrapper, so every change made through the
 * wrapper lands in that instance and each result is the wrapped collection's own.
 */
package com.selvavel.common.collection;

import java.util.Collection;

public class CollectionWrapper<T extends Collection<E>, E> extends IterableWrapper<T, E> implements Collection<E> {

	public CollectionWrapper(T wrapped) {
		super(wrapped);
	}

	@Override
	public int size() {
		return wrapped.size();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return wrapped.contains(o);
	}

	@Override
	public Object[] toArray() {
		return wrapped.toArray();
	}

	@Override
	public <V> V[] toArray(V[] a) {
		return wrapped.toArray(a);
	}

	/**
	 * The return value comes straight from the wrapped collection, so wrapping a Set yields false
	 * when adding a duplicate, exactly as the Set itself would.
	 */
	@Override
	public boolean add(E e) {
		return wrapped.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return wrapped.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return wrapped.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		return wrapped.addAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return wrapped.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return wrapped.retainAll(c);
	}

	@Override
	public void clear() {
		wrapped.clear();
	}

}
