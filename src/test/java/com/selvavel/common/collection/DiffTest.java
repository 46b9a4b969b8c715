/*
 * Checks Diff between two collections. Iteration gives removals before additions, ofType filters
 * by change type and rejects null, and an Equivalence decides membership, with plain equality by
 * default. A null collection counts as empty.
 */
package com.selvavel.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Equivalence;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiffTest {

    @Test
    void removalsThenAdditions() {
        Diff<String> diff = Diff.of(List.of("a", "b"), List.of("b", "c"));
        List<Diff.Change<String>> changes = new ArrayList<>();
        diff.forEach(changes::add);
        // "b" is in both lists, so it produces no change.
        assertEquals(List.of(Diff.Change.of(Diff.Type.REMOVE, "a"), Diff.Change.of(Diff.Type.ADD, "c")), changes);
        assertEquals(List.of("c"), diff.ofType(Diff.Type.ADD));
        assertThrows(NullPointerException.class, () -> diff.ofType(null));
    }

    @Test
    void equivalenceDecidesMembership() {
        Equivalence<String> ignoringCase = new Equivalence<String>() {
            @Override
            protected boolean doEquivalent(String a, String b) {
                return a.equalsIgnoreCase(b);
            }

            @Override
            protected int doHash(String s) {
                return s.toLowerCase().hashCode();
            }
        };
        // With the case-insensitive equivalence, each element has a match on the other side, so
        // there are no changes.
        assertTrue(Diff.of(List.of("A", "b"), List.of("a", "B"), ignoringCase).isEmpty());
        // Plain equality sees "A" and "a" as different, so "A" counts as removed.
        assertEquals(List.of("A"), Diff.of(List.of("A"), List.of("a")).ofType(Diff.Type.REMOVE));
    }

    @Test
    void nullCollectionsCountAsEmpty() {
        assertEquals(List.of("x"), Diff.of(null, List.of("x")).ofType(Diff.Type.ADD));
        // The explicit type is needed because the null second argument gives no element type.
        assertEquals(List.of("y"), Diff.<String>of(List.of("y"), null).ofType(Diff.Type.REMOVE));
    }
}
