/*
 * Tests PersistedQueue: its size bound rejects a tenant's oldest message, poll locks the tenant it
 * served until unLockTenant, and pushAtBeginning puts a message at the front.
 */
package com.selvavel.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PersistedQueueTest {

    @Test
    void boundedPerTenantAndPollLocksTheTenant() {
        List<String> rejections = new ArrayList<>();
        PersistedQueue<String> queue = new PersistedQueue<>(4, (tenant, message) -> rejections.add(message));
        queue.push("t2", "other");
        queue.push("t1", "a");
        queue.push("t1", "b");
        queue.push("t1", "c");
        queue.push("t1", "d");
        // The fifth push rejects one t1 message, and the poll below shows it was the oldest, "a".
        assertEquals(List.of("rejecting 1 elems, tenant: t1"), rejections);

        PersistedQueue.PendingComplexEvent<String> first = queue.poll();
        PersistedQueue.PendingComplexEvent<String> second = queue.poll();
        // Both tenants are locked by their polls, so nothing more is handed out.
        assertNull(queue.poll());
        PersistedQueue.PendingComplexEvent<String> fromT1 = "t1".equals(first.getTenant()) ? first : second;
        assertEquals("b", fromT1.getObject());
        // Unlocking t1 lets the next poll return its next message, "c".
        queue.unLockTenant("t1");
        assertEquals("c", queue.poll().getObject());
        queue.unLockTenant("t1");
        // pushAtBeginning puts "again" ahead of the remaining "d".
        queue.pushAtBeginning("t1", "again");
        assertEquals("again", queue.poll().getObject());
    }
}
