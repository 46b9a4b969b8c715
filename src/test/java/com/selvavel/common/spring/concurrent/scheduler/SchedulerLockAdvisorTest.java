/*
 * Checks that SchedulerLockAdvisor, applied by Spring's DefaultAdvisorAutoProxyCreator, runs a
 * method annotated with @SchedulerLock only while holding a lock from a SchedulerLockProvider. A
 * recording provider logs each lock request, with its key and timeout, and each unlock. The single
 * test runs the proxied job three times: normally, throwing, and with the lock refused, reading
 * the provider's event list after each run.
 */
package com.selvavel.common.spring.concurrent.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class SchedulerLockAdvisorTest {

    /**
     * grant decides whether lock returns a SimpleLock, whose unlock appends an event, or an empty
     * Optional that stands for a refused lock.
     */
    static class Provider implements SchedulerLockProvider {
        boolean grant = true;
        final List<String> events = new ArrayList<>();

        @Override
        public Optional<SimpleLock> lock(SchedulerLockConfiguration config) {
            events.add("lock " + config.getKey() + " " + config.getTimeout());
            return grant ? Optional.of(() -> events.add("unlock " + config.getKey())) : Optional.empty();
        }
    }

    public static class Job {
        private final List<String> runs = new ArrayList<>();
        private boolean fail;

        // fields of a class proxy are its own, so the test reaches the target through methods
        public void setFail(boolean fail) {
            this.fail = fail;
        }

        public int runs() {
            return runs.size();
        }

        @SchedulerLock(key = "report")
        public void run() {
            runs.add("run");
            if (fail) {
                throw new IllegalStateException("failed");
            }
        }
    }

    @Configuration
    static class Beans {
        @Bean
        public static DefaultAdvisorAutoProxyCreator autoProxyCreator() {
            return new DefaultAdvisorAutoProxyCreator();
        }

        @Bean
        public Provider provider() {
            return new Provider();
        }

        @Bean
        public SchedulerLockAdvisor schedulerLockAdvisor(Provider provider) {
            return new SchedulerLockAdvisor(provider);
        }

        @Bean
        public Job job() {
            return new Job();
        }
    }

    @Test
    void bodyRunsOnlyUnderTheLock() {
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Beans.class)) {
            Job job = spring.getBean(Job.class);
            Provider provider = spring.getBean(Provider.class);

            job.run();
            // The lock event carries the annotation's key and a timeout of 600000, which this
            // annotation does not set itself.
            assertEquals(List.of("lock report 600000", "unlock report"), provider.events);

            job.setFail(true);
            assertThrows(IllegalStateException.class, job::run);
            // Events 2 and 3 belong to the failing run, so index 3 being the unlock shows the lock
            // is released even when the body throws.
            assertEquals("unlock report", provider.events.get(3));

            provider.grant = false;
            job.run();
            // With the lock refused, the body is skipped. The run count stays at two, and only one
            // more lock request is logged, making five events with no unlock.
            assertEquals(2, job.runs());
            assertEquals(5, provider.events.size());
        }
    }
}
