/*
 * Tests SelvavelContextService on a bean taken from one ContextAutoConfiguration context that all
 * tests share. It covers running and calling code within a tenant or a full context, nested
 * contexts restoring the outer one and its MDC entries, the default tenant, wrappers that carry a
 * context to another thread, and looking up the support user. Every test leaves the calling thread
 * with no context, and other tests rely on that when they check that isWithinContext is false.
 */
package com.selvavel.common.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.model.tenant.Tenant;
import com.selvavel.model.user.CurrentUser;
import com.selvavel.model.user.SelvavelAuthentication;
import com.selvavel.model.user.User;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SelvavelContextServiceTest {

    private static AnnotationConfigApplicationContext spring;
    private static SelvavelContextService contextService;

    @BeforeAll
    static void start() {
        spring = new AnnotationConfigApplicationContext(ContextAutoConfiguration.class);
        contextService = spring.getBean(SelvavelContextService.class);
    }

    @AfterAll
    static void stop() {
        spring.close();
    }

    @Test
    void runsAndCallsWithinTenantContext() throws Exception {
        StringBuilder seen = new StringBuilder();
        // The context exists only while the lambda runs, so the tenant is captured into a
        // StringBuilder for checking afterwards.
        contextService.runWithinContext("t1", () -> seen.append(contextService.getContext().getTenantId()));
        assertEquals("t1", seen.toString());
        assertEquals("t2", contextService.callWithinContext("t2", () -> contextService.getContext().getTenantId()));
        assertFalse(contextService.isWithinContext());
        // Outside any context, getContext throws IllegalStateException instead of returning null.
        assertThrows(IllegalStateException.class, contextService::getContext);
    }

    @Test
    void nestedContextRestoresOuterOneAndMdc() throws Exception {
        // The tenant, the user and the request id are expected to be mirrored into the MDC under
        // the keys tenant, user and requestId.
        SelvavelContext outer = SelvavelContextBuilder.aSelvavelContext("outer").withUser("alice").withAttr(SelvavelContextAttribute.REQUEST_ID_ATTR, "r1").build();
        contextService.callWithinContext(outer, () -> {
            assertEquals("outer", MDC.get("tenant"));
            assertEquals("alice", MDC.get("user"));
            assertEquals("r1", MDC.get("requestId"));
            String inner = contextService.callWithinContext("inner", () -> {
                // the inner context keeps what it does not override
                assertEquals("alice", contextService.getContext().getUsername());
                return MDC.get("tenant");
            });
            assertEquals("inner", inner);
            // Once the inner call returns, the outer context is back, both in the service and in
            // the MDC.
            assertEquals("outer", contextService.getContext().getTenantId());
            assertEquals("outer", MDC.get("tenant"));
            return null;
        });
        // After the outermost call the MDC tenant entry is removed, not left behind.
        assertNull(MDC.get("tenant"));
        assertFalse(contextService.isWithinContext());
    }

    @Test
    void defaultTenantComesFromSettings() throws Exception {
        assertEquals("management", contextService.getDefaultTenantId());
        // Outside a context, the tenant "t1" does not count as the default; inside the default
        // context the check is true.
        assertTrue(contextService.callWithinDefaultContext(() -> contextService.isDefaultTenantId()));
        assertFalse(contextService.callWithinContextUnchecked("t1", () -> contextService.isDefaultTenantId()));
    }

    @Test
    void withinContextWrappersRunOnAnotherThread() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The executor thread has no context of its own, so returning "t3" shows that the
            // wrapper installs the given tenant around the call.
            Callable<String> callable = contextService.withinContext("t3", () -> contextService.getContext().getTenantId());
            assertEquals("t3", executor.submit(callable).get());
            StringBuilder seen = new StringBuilder();
            Runnable task = () -> seen.append(contextService.getContext().getTenantId());
            // The single-argument withinContext captures the context current at wrapping time,
            // here "t4". The task still sees "t4" when it later runs on the executor thread, after
            // the outer call has returned.
            Runnable runnable = contextService.callWithinContext("t4", () -> contextService.withinContext(task));
            executor.submit(runnable).get();
            assertEquals("t4", seen.toString());
        } finally {
            // shutdownNow in finally stops the worker thread even when an assertion fails.
            executor.shutdownNow();
        }
    }

    @Test
    void supportUserContext() throws Exception {
        SelvavelAuthentication support = new SelvavelAuthentication(Tenant.tenant().tenantId("support").build(), null, new CurrentUser(User.of("helper", null, true)), null, null);
        SelvavelAuthentication authentication = new SelvavelAuthentication(Tenant.tenant().tenantId("t5").build(), null, new CurrentUser(User.of("bob", null, true)), support, null);
        String supportUser = contextService.callWithinContext(SelvavelContextBuilder.aSelvavelContext(authentication).build(),
                () -> contextService.getSupportUserContext().get().getUsername());
        assertEquals("helper", supportUser);
        // A plain tenant context has no support user, and so has no context at all. Both give an
        // empty Optional instead of throwing.
        assertFalse(contextService.callWithinContext("t5", contextService::getSupportUserContext).isPresent());
        assertFalse(contextService.getSupportUserContext().isPresent());
    }
}
