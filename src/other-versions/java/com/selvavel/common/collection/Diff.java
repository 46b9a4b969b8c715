/*
 * Computes the difference between two collections as ADD and REMOVE changes, treating null as
 * empty, and lets callers iterate the changes or pull out the elements of one type.
 */
package com.selvavel.common.collection;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import lombok.Data;

public class Diff<T> implements Iterable<Diff.Change<T>> {
	
	private final Collection<Change<T>> changes;

	private Diff(final Collection<Change<T>> changes) {
		this.changes = changes;
	}
	
	public static <T> Diff<T> of(Collection<T> oldOne, Collection<T> newOne) {
		oldOne = oldOne != null ? oldOne : ImmutableList.<T>of();
		newOne = newOne != null ? newOne : ImmutableList.<T>of();
		// Each check calls contains on the other collection, which for lists means a full scan;
		// example: old [a, b] and new [b, c] give REMOVE a then ADD c, and removals always come
		// before additions. A duplicate present on only one side yields one change per occurrence.
		Collection<Change<T>> changes = Lists.newArrayList();
		for (T mbr : oldOne) {
			if (!newOne.contains(mbr)) {
				changes.add(Change.of(Type.REMOVE, mbr));
			}
		}
		for (T mbr : newOne) {
			if (!oldOne.contains(mbr)) {
				changes.add(Change.of(Type.ADD, mbr));
			}
		}
		return new Diff<T>(changes);
	}

	public List<T> ofType(final Type type) {
		Preconditions.checkNotNull(type, "type can't be null");
		// Returns an immutable list in change order.
		return FluentIterable.from(this).filter(new Predicate<Change<T>>() {
			@Override
			public boolean apply(final Change<T> input) {
				return input.getType().equals(type);
			}
		}).transform(new Function<Change<T>, T>() {
			@Override
			public T apply(Change<T> input) {
				return input.getElement();
			}
		}).toList();
	}

	public Iterator<Change<T>> iterator() {
		return changes.iterator();
	}
	
	public boolean isEmpty() {
		return changes.isEmpty();
	}

	public enum Type {
		ADD, REMOVE
	}

	@Data
	public static final class Change<E> {

		private final Type type;
		private final E element;

		private Change(final Type type, final E element) {
			this.type = type;
			this.element = element;
		}
		
		public static <E> Change<E> of(final Type type, final E element) {
			return new Change<E>(type, element);
		}
	}
}
