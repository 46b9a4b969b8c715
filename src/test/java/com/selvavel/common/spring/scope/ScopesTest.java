/*
 * Exercises custom bean scopes: tenant and context scopes wired by ContextAutoConfiguration and
 * entered through SelvavelContextService, the transaction-aware tenant scope handler, and
 * BasicThreadScope. Each test reads instances through Holder, whose destroy callback sets an
 * AtomicBoolean. The identity of that flag shows which instance served a call, and its value shows
 * whether the scope destroyed that instance. The tests check sharing within one scope entry,
 * separation between tenants, threads and separate entries, and destruction when the outermost
 * entry is left.
 */
package com.selvavel.common.spring.scope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.context.ContextAutoConfiguration;
import com.selvavel.common.context.SelvavelContextService;
import com.selvavel.common.spring.scope.tenant.DefaultTenantScopeHolder;
import com.selvavel.common.spring.scope.tenant.transaction.TransactionAwareTenantScopeHandler;
import com.selvavel.common.spring.scope.thread.BasicThreadScope;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.transaction.support.TransactionSynchronizationManager;

class ScopesTest {

    public static class Holder implements DisposableBean {
        /**
         * Set by the scope's destruction callback, and read by the tests to tell whether a scope
         * has ended.
         */
        final AtomicBoolean destroyed = new AtomicBoolean();

        /**
         * Tells the instance behind a scoped proxy, which would hand back itself for "this".
         */
        public AtomicBoolean state() {
            return destroyed;
        }

        @Override
        public void destroy() {
            destroyed.set(true);
        }
    }

    @Configuration
    @Import(ContextAutoConfiguration.class)
    static class ScopedBeans {
        /**
         * TARGET_CLASS proxies let the test hold one reference whose calls are routed to the
         * instance of the currently active tenant or context.
         */
        @Bean
        @Scope(value = "tenant", proxyMode = ScopedProxyMode.TARGET_CLASS)
        public Holder perTenant() {
            return new Holder();
        }

        @Bean
        @Scope(value = "context", proxyMode = ScopedProxyMode.TARGET_CLASS)
        public Holder perContext() {
            return new Holder();
        }
    }

    @Test
    void tenantAndContextScopedBeans() throws Exception {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(ScopedBeans.class)) {
            SelvavelContextService contextService = spring.getBean(SelvavelContextService.class);
            Holder perTenant = spring.getBean("perTenant", Holder.class);
            Holder perContext = spring.getBean("perContext", Holder.class);

            // The same tenant id yields the same instance on separate entries, while another id
            // yields a different one.
            AtomicBoolean tenantA = contextService.callWithinContext("a", perTenant::state);
            assertSame(tenantA, contextService.callWithinContext("a", perTenant::state));
            assertNotSame(tenantA, contextService.callWithinContext("b", perTenant::state));

            // Entering context b inside context a still returns the same context-scoped instance,
            // so nesting does not open a new scope. By the time the outer call returns, that
            // instance has been destroyed.
            AtomicBoolean[] inOneExecution = contextService.callWithinContext("a", () -> new AtomicBoolean[] {
                    perContext.state(), contextService.callWithinContext("b", perContext::state)});
            assertSame(inOneExecution[0], inOneExecution[1]);
            assertTrue(inOneExecution[0].get(), "context scope is cleared when the outermost context is left");
            // A later entry, even with tenant a again, gets a fresh instance, so context-scoped
            // objects do not outlive the entry.
            assertNotSame(inOneExecution[0], contextService.callWithinContext("a", perContext::state));
        }
    }

    @Test
    void transactionResourcesAreHiddenInsideTenantScope() throws Exception {
        // "management" is what the holder reports once the scope is left, as the last assertion in
        // the try block checks.
        TransactionAwareTenantScopeHandler handler = new TransactionAwareTenantScopeHandler(new DefaultTenantScopeHolder("management"));
        // Binds a transaction resource on this thread, so the test can see it hidden inside the
        // tenant scope and visible again afterwards.
        TransactionSynchronizationManager.bindResource("dataSource", "connection");
        try {
            boolean visibleInside = handler.doWithinScope("t1", () -> {
                assertEquals("t1", handler.getScopeHolder().getCurrentActiveTenant().getTenantId());
                return TransactionSynchronizationManager.hasResource("dataSource");
            });
            assertFalse(visibleInside);
            assertEquals("connection", TransactionSynchronizationManager.getResource("dataSource"));
            assertEquals("management", handler.getScopeHolder().getCurrentActiveTenant().getTenantId());
        } finally {
            // Unbinding in finally keeps the thread-bound resource from leaking into later tests
            // on the same thread.
            TransactionSynchronizationManager.unbindResource("dataSource");
        }
    }

    @Configuration
    static class ThreadScoped {
        @Bean
        @Scope("thread")
        public Holder perThread() {
            return new Holder();
        }
    }

    @Test
    void basicThreadScopeKeepsOneObjectPerThreadUntilOutermostScopeIsLeft() throws Exception {
        BasicThreadScope scope = new BasicThreadScope();
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
            // The scope must be registered before the configuration is registered and refreshed,
            // so the thread-scoped bean definition can find it.
            spring.getBeanFactory().registerScope("thread", scope);
            spring.register(ThreadScoped.class);
            spring.refresh();

            // Three lookups: one inside the scope, one in a nested entry on the same thread, and
            // one on a common-pool thread through CompletableFuture.
            Holder[] seen = scope.doWithinScope(new Object(), () -> new Holder[] {
                    spring.getBean(Holder.class),
                    scope.doWithinScope(new Object(), () -> spring.getBean(Holder.class)),
                    CompletableFuture.supplyAsync(() -> spring.getBean(Holder.class)).get()});
            // The nested entry shares the outer instance, another thread gets its own instance,
            // and the outer instance is destroyed once the outermost entry ends.
            assertSame(seen[0], seen[1]);
            assertNotSame(seen[0], seen[2]);
            assertTrue(seen[0].destroyed.get());
            // Holder does not override equals, so this compares identity: a new outer entry
            // creates a new instance.
            assertNotEquals(seen[0], scope.doWithinScope(new Object(), () -> spring.getBean(Holder.class)));
        }
    }

    @Test
    void basicThreadScopeCountsTheNestingOfEachThreadAlone() throws Exception {
        BasicThreadScope scope = new BasicThreadScope();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext()) {
            spring.getBeanFactory().registerScope("thread", scope);
            spring.register(ThreadScoped.class);
            spring.refresh();
            // The other thread enters the scope and stays inside until release is counted down,
            // keeping its own nesting open while this thread enters and leaves twice.
            FutureTask<Boolean> other = new FutureTask<>(() -> scope.doWithinScope(new Object(), () -> {
                entered.countDown();
                return release.await(10, TimeUnit.SECONDS);
            }));
            new Thread(other).start();
            // Waiting here ensures the other thread is inside its scope before this thread's
            // entries begin.
            entered.await();

            Holder first = scope.doWithinScope(new Object(), () -> spring.getBean(Holder.class));
            Holder second = scope.doWithinScope(new Object(), () -> spring.getBean(Holder.class));
            release.countDown();
            // True only if release was counted down within ten seconds, since the latch's timed
            // await returns false on timeout.
            assertTrue(other.get());
            // Each entry is outermost for this thread despite the other thread's open entry. The
            // two lookups therefore get different instances, and the first is destroyed.
            assertNotSame(first, second);
            assertTrue(first.destroyed.get());
        }
    }
}
