package com.selvavel.common.collection;

import com.google.common.base.Equivalence;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Calculate difference between 2 sets of objects.
 *
 * @param <T> type of compared object
 */
public class Diff<T> implements Iterable<Diff.Change<T>> {

    private final Collection<Change<T>> changes;

    private Diff(Collection<Change<T>> changes) {
        this.changes = changes;
    }

    /**
     * Constructs a new instance of this class.
     *
     * @param oldOne old collection to compare
     * @param newOne new collection to compare
     * @return new diff object
     */
    public static <T> Diff<T> of(Collection<T> oldOne, Collection<T> newOne) {
        return of(oldOne, newOne, Equivalence.equals());
    }

    /**
     * Constructs a new instance of this class.
     *
     * @param oldOne old collection to compare
     * @param newOne new collection to compare
     * @return new diff object
     */
    public static <T> Diff<T> of(Collection<T> oldOne, Collection<T> newOne, Equivalence<? super T> eq) {
        // A null collection counts as empty, so a null old side reports every new element as ADD,
        // and a null new side reports every old element as REMOVE.
        oldOne = oldOne != null ? oldOne : ImmutableList.of();
        newOne = newOne != null ? newOne : ImmutableList.of();
        // This is only a capacity hint, and the list grows past it. If every element differs,
        // there can be up to size(old) + size(new) changes.
        Collection<Change<T>> changes = new ArrayList<>(Math.max(oldOne.size(), newOne.size()));
        // All REMOVE changes come first, in old-collection order, and then all ADD changes in
        // new-collection order. For example, old [a, b] and new [b, c] gives REMOVE a, then ADD c.
        for (T mbr : oldOne) {
            // Membership uses the given Equivalence rather than the collection's own contains(),
            // at a cost of O(old × new) comparisons. Duplicates are reported once per occurrence.
            if (!newOne.stream().anyMatch(eq.equivalentTo(mbr))) {
                changes.add(Change.of(Type.REMOVE, mbr));
            }
        }
        for (T mbr : newOne) {
            if (!oldOne.stream().anyMatch(eq.equivalentTo(mbr))) {
                changes.add(Change.of(Type.ADD, mbr));
            }
        }
        return new Diff<>(changes);
    }

    /**
     * Extracts diff elements of particular type
     *
     * @param type type of element
     * @return collection of extracted elements
     */
    public List<T> ofType(Type type) {
        // Each element is compared with equals(), so a null type would throw on the first change
        // rather than simply matching nothing.
        Preconditions.checkNotNull(type, "type can't be null");
        return FluentIterable.from(this).filter(new Predicate<Change<T>>() {
            @Override
            public boolean apply(Change<T> input) {
                return input.getType().equals(type);
            }
        }).transform(new Function<Change<T>, T>() {
            @Override
            public T apply(Change<T> input) {
                return input.getElement();
            }
        }).toList();
    }

    /**
     * Retrieves change mutable iterator
     */
    @Override
    public Iterator<Change<T>> iterator() {
        // This iterates the backing list directly, so remove() through this iterator deletes the
        // change from this diff.
        return changes.iterator();
    }

    /**
     * Indicates whether there is any change
     *
     * @return true if there is no any change, otherwise false
     */
    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /**
     * Represents change information (what was changes and how).
     */
    @Data
    public static final class Change<E> {

        private final Type type;
        private final E element;

        private Change(Type type, E element) {
            this.type = type;
            this.element = element;
        }

        /**
         * Static factory for simplified "of" construction
         */

        public static <E> Change<E> of(Type type, E element) {
            return new Change<>(type, element);
        }
    }

    /**
     * Type of change
     */
    public static enum Type {

        ADD,
        REMOVE
    }
}
