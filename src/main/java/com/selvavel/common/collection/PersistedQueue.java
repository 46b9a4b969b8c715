/*
 * Holds per-tenant FIFO lists of serializable elements in memory and hands them out one tenant at
 * a time. push appends under a per-tenant cap derived from a shared total, dropping the oldest
 * entries and reporting how many to the rejection callback. poll takes the head element of an
 * unlocked, non-empty tenant and locks that tenant until unLockTenant is called. pushAtBeginning
 * puts an element at the head with no cap. The public mutators synchronize on the instance, and
 * the package-level helpers run inside them.
 */
package com.selvavel.common.collection;

import com.selvavel.common.collection.callback.PendingTaskRejectionCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class PersistedQueue<T extends Serializable> {
    private static final Logger logger = LoggerFactory.getLogger(PersistedQueue.class);
    private final Set<String> lockedTenants = new HashSet<String>();
    private final Map<String, ArrayList<T>> queues = new HashMap<String, ArrayList<T>>();
    private final AtomicInteger totalLimit;
    private final AtomicInteger tenantLimit;
    private final PendingTaskRejectionCallback rejectionCallback;

    /**
     * initCapacity sets the shared total and, until the first tenant appears, the per-tenant cap
     * as well.
     */
    public PersistedQueue(final Integer initCapacity, final PendingTaskRejectionCallback rejectionCallback) {
        this.totalLimit = new AtomicInteger(initCapacity);
        this.tenantLimit = new AtomicInteger(initCapacity);
        this.rejectionCallback = rejectionCallback;

    }

    synchronized public boolean push(String tenant, T elem) {
        ArrayList<T> tenantQueue = getQueue(tenant);
        int i = 0;

        // The oldest entries are dropped while the list exceeds the cap; with a cap of 2 and 3
        // held, one is removed and the add leaves 3.
        while (tenantQueue.size() > this.tenantLimit.get()) {
            i++;
            tenantQueue.remove(0);
        }

        if (i > 0) {
            rejectionCallback.handle(tenant, String.format("rejecting %d elems, tenant: %s", i, tenant));
        }

        return tenantQueue.add(elem);
    }

    final ArrayList<T> getQueue(String tenant) {
        ArrayList<T> tenantQueue;
        if ((tenantQueue = queues.get(tenant)) == null) {
            // With integer division, a total of 100 and a third new tenant gives each tenant a cap
            // of 33. The cap is recomputed only when a tenant is first seen, and existing lists
            // shrink only on their next push.
            queues.put(tenant, (tenantQueue = new ArrayList<T>()));
            // the total limit is shared equally among all known tenants
            this.tenantLimit.set(totalLimit.get() / this.queues.keySet().size());
        }

        return tenantQueue;
    }

    synchronized public PendingComplexEvent<T> poll() {
        String firstKey = null;
        // Candidate tenants are scanned in HashMap order, so which eligible tenant is served first
        // follows no insertion or fairness order.
        Collection<String> keys = Collections2.filter(queues.keySet(), new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String tenant) {
                return !isLocked(tenant) && !getQueue(tenant).isEmpty();
            }
        });

        Iterator<String> iterator = keys.iterator();
        if (iterator.hasNext()) {
            firstKey = iterator.next();
        }

        if (firstKey == null || isLocked(firstKey) || getQueue(firstKey).isEmpty()) {
            return null;
        }

        // The lock stops later polls from returning this tenant until unLockTenant is called with
        // the event's getTenant value.
        lockedTenants.add(firstKey);
        T elem = getQueue(firstKey).get(0);
        getQueue(firstKey).remove(elem);
        return new PendingComplexEvent<T>(firstKey, elem);
    }

    final boolean isLocked(String tenant) {
        return lockedTenants.contains(tenant);
    }


    synchronized public boolean unLockTenant(String tenant) {
        return lockedTenants.remove(tenant);
    }

    synchronized public boolean pushAtBeginning(String compositeKey, T elem) {
        ArrayList<T> messages = getQueue(compositeKey);
        // The element is inserted ahead of everything else, with no cap check and no rejection
        // callback.
        messages.add(0, elem);
        return true;
    }

    public static class PendingComplexEvent<T> {
        private final String tenant;
        private final T object;

        public PendingComplexEvent(String tenant, T object) {
            this.object = object;
            this.tenant = tenant;
        }

        public String getTenant() {
            return tenant;
        }

        public T getObject() {
            return object;
        }
    }


}
