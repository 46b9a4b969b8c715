/*
 * Unit tests for small helpers: null-safe equality and defaults and hostname lookup in CoreUtils,
 * the digest, message, predicate, supplier and URI utilities, AuthorizationCredentials, and the
 * ListWrapper and IterableWrapper views. Each test calls the helpers directly and checks the
 * returned values. No Spring context is involved, only a StandardEnvironment.
 */
package com.selvavel.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.collection.IterableWrapper;
import com.selvavel.common.collection.ListWrapper;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class HelpersTest {

    @Test
    void coreUtils() {
        assertTrue(CoreUtils.areEqual(null, null));
        assertFalse(CoreUtils.areEqual(null, "a"));
        assertTrue(CoreUtils.areEqual("a", "a"));
        assertEquals(3, CoreUtils.nvl((Integer) null, 3));
        assertEquals(5L, CoreUtils.nvl((Long) null, 5L));
        assertEquals("d", CoreUtils.nvl(null, "d"));
        StandardEnvironment environment = new StandardEnvironment();
        // Added first, so this map's HOSTNAME takes precedence over the system environment.
        environment.getPropertySources().addFirst(new MapPropertySource("test", Map.of("HOSTNAME", "node-1")));
        assertEquals("node-1", CoreUtils.resolveHostname(environment));
        environment.getPropertySources().replace("test", new MapPropertySource("test", Map.of("HOSTNAME", " ")));
        // A blank HOSTNAME is not returned as it is. The test only checks that the result is not
        // blank, not where it came from.
        assertFalse(CoreUtils.resolveHostname(environment).isBlank());
    }

    @Test
    void digestsMessagesPredicatesSuppliersAndUris() {
        // Compared against a fixed lowercase hex string, while hash is checked only for its length
        // of 128 characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", DigestUtils.sha256Hex("abc"));
        assertEquals(128, DigestUtils.hash("abc").length());
        // A null part is written as the text null and joined by the separator.
        assertEquals("a-null", MessageBuilder.buildMessage("a", "-", null));
        assertTrue(Predicates.isPresent().apply(Optional.of(1)));
        assertTrue(Predicates.isAbsent().apply(Optional.absent()));
        Supplier<?> nothing = Suppliers.nullSupplier();
        assertNull(nothing.get());
        assertTrue(UriUtils.hasTrailingSlash("/a/"));
        assertFalse(UriUtils.hasTrailingSlash(null));
    }

    @Test
    void authorizationCredentials() {
        // A null password reads back as an empty string, and a username alone counts as filled,
        // while a blank username does not.
        AuthorizationCredentials noPassword = new AuthorizationCredentials("bob", null);
        assertEquals("", noPassword.getPassword());
        assertTrue(noPassword.areFilled());
        assertFalse(new AuthorizationCredentials(" ", "secret").areFilled());
        // An empty username keeps the old one, while the new password is taken.
        noPassword.update("", "secret");
        assertEquals("bob", noPassword.getUsername());
        assertEquals("secret", noPassword.getPassword());
    }

    @Test
    void wrappersWriteThroughToTheWrappedList() {
        List<String> wrapped = new ArrayList<>(List.of("a"));
        ListWrapper<List<String>, String> list = new ListWrapper<>(wrapped);
        // Trace: [a], add c gives [a, c], inserting b at 1 gives [a, b, c], removing a gives [b,
        // c], setting index 0 gives [B, c]. Each step lands in wrapped.
        list.add("c");
        list.add(1, "b");
        list.removeAll(List.of("a"));
        list.set(0, "B");
        assertEquals(List.of("B", "c"), wrapped);
        assertEquals(1, list.indexOf("c"));
        // Clearing a subList view removes from wrapped, leaving [c].
        list.subList(0, 1).clear();
        assertEquals(List.of("c"), wrapped);
        List<String> iterated = new ArrayList<>();
        // IterableWrapper iterates the wrapped list in its order.
        new IterableWrapper<List<String>, String>(wrapped).forEach(iterated::add);
        assertEquals(wrapped, iterated);
    }
}
