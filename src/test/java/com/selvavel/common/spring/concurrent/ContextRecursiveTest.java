/*
 * Checks that context-carrying fork/join work sees the tenant it was built with. Two tasks run
 * through ForkJoinPools.invokeAll each return their own tenant id, and an action built with one
 * tenant still reports its own tenant when invoked from inside another tenant's context.
 */
package com.selvavel.common.spring.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selvavel.common.context.ContextAutoConfiguration;
import com.selvavel.common.context.SelvavelContextService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ContextRecursiveTest {

    /**
     * Reads the current tenant id inside call(), so the returned value shows which context the
     * task actually ran under.
     */
    static class TenantTask extends ContextRecursiveTask<String> {
        private final SelvavelContextService contextService;

        TenantTask(SelvavelContextService contextService, String tenant) {
            super(contextService, tenant);
            this.contextService = contextService;
        }

        @Override
        protected String call() {
            return contextService.getContext().getTenantId();
        }
    }

    @Test
    void tasksAndActionsRunInsideTheirContext() throws Exception {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(ContextAutoConfiguration.class)) {
            SelvavelContextService contextService = spring.getBean(SelvavelContextService.class);
            List<String> results = new ArrayList<>(ForkJoinPools.invokeAll(List.of(new TenantTask(contextService, "a"), new TenantTask(contextService, "b")), ForkJoinPools.common()));
            // Sorting by natural order makes the check independent of the order in which invokeAll
            // hands back results.
            results.sort(null);
            assertEquals(List.of("a", "b"), results);

            List<String> seen = new ArrayList<>();
            // The caller runs in context outer but the action is built with inner, and the assert
            // expects inner, so the action's own context must take precedence.
            contextService.runWithinContext("outer", () -> ForkJoinPools.common().invoke(new ContextRecursiveAction(contextService, "inner") {
                @Override
                protected void call() {
                    seen.add(contextService.getContext().getTenantId());
                }
            }));
            assertEquals(List.of("inner"), seen);
        }
    }
}
