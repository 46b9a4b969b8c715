/*
 * Exercises ExecutorServiceFactory and the Spring async configuration. It covers how pool settings
 * are resolved, environment properties winning over setters, and how each rejection policy behaves
 * once the only worker is busy. It also checks that pools are in ExecutorServiceGlobalRegistry
 * under their name while alive and removed on destroy or context close. The rejection checks share
 * one pattern: build a one-thread pool, hold its thread with occupy, submit a second task, then
 * release the latch.
 */
package com.selvavel.common.spring.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.spring.concurrent.ExecutorServiceFactory.RejectionPolicy;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.scheduling.SchedulingTaskExecutor;

class ExecutorServiceFactoryTest {

    /**
     * Builds a pool whose queue is an EmptyQueue, so while its one thread is busy a further task
     * cannot wait and goes to the given rejection policy, which the rejection checks depend on.
     */
    private static ExecutorServiceFactory singleThreadPool(String name, RejectionPolicy policy) throws Exception {
        ExecutorServiceFactory factory = ExecutorServiceFactory.of(name, 0, 1, 1, policy);
        assertTrue(factory.getExecutorService().getQueue() instanceof EmptyQueue);
        return factory;
    }

    /**
     * Occupies the only thread until the returned latch is counted down.
     */
    private static CountDownLatch occupy(ExecutorServiceFactory factory) throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        factory.execute(() -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        });
        // Waiting on started makes sure the worker is really busy before the caller submits
        // anything else; otherwise the next task could be accepted before the first one starts.
        started.await();
        return release;
    }

    @Test
    void propertiesComeBeforeSettersAndThePoolIsRegisteredWhileAlive() throws Exception {
        StandardEnvironment environment = new StandardEnvironment();
        environment.getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "concurrency.sized.core-pool-size", "2", "concurrency.sized.queue-size", "7")));
        ExecutorServiceFactory factory = new ExecutorServiceFactory(environment);
        factory.setName("sized");
        // The setters ask for core 5 and queue 50, yet the asserts expect 2 and 7 from the
        // properties above, so properties under concurrency.<name>. override setter values.
        factory.setCorePoolSize(5);
        factory.setQueueSize(50);
        factory.afterPropertiesSet();

        assertEquals(2, factory.getExecutorService().getCorePoolSize());
        // No maximum is set anywhere here; the test expects 4 for a core size of 2.
        assertEquals(4, factory.getExecutorService().getMaximumPoolSize());
        // On an empty queue the remaining capacity equals the configured size, 7.
        assertEquals(7, factory.getExecutorService().getQueue().remainingCapacity());
        assertSame(factory.getExecutorService(), ExecutorServiceGlobalRegistry.get("sized").get());
        CountDownLatch release = occupy(factory);
        // While occupy holds one task, one of four threads is active and none of the seven queue
        // slots is used.
        assertEquals("activeThreadsNumber=1/4, queueSize=0/7", factory.getAudit().toString());
        release.countDown();
        factory.destroy();
        assertFalse(ExecutorServiceGlobalRegistry.get("sized").isPresent());
    }

    @Test
    void rejectionPolicies() throws Exception {
        ExecutorServiceFactory reject = singleThreadPool("reject", RejectionPolicy.REJECT);
        CountDownLatch release = occupy(reject);
        assertThrows(RejectedExecutionException.class, () -> reject.execute(() -> {}));
        release.countDown();
        reject.destroy();

        ExecutorServiceFactory discard = singleThreadPool("discard", RejectionPolicy.DISCARD);
        release = occupy(discard);
        AtomicReference<String> ranOn = new AtomicReference<>();
        discard.execute(() -> ranOn.set(Thread.currentThread().getName()));
        // DISCARD drops the task without running it or throwing, so ranOn is still null.
        assertEquals(null, ranOn.get());
        release.countDown();
        discard.destroy();

        ExecutorServiceFactory callerRun = singleThreadPool("caller", RejectionPolicy.CALLER_RUN);
        release = occupy(callerRun);
        callerRun.execute(() -> ranOn.set(Thread.currentThread().getName()));
        // CALLER_RUN runs the task on the submitting thread, here the test thread.
        assertEquals(Thread.currentThread().getName(), ranOn.get());
        release.countDown();
        callerRun.destroy();

        ExecutorServiceFactory retry = singleThreadPool("retry", RejectionPolicy.RETRY);
        CountDownLatch retryRelease = occupy(retry);
        CountDownLatch ran = new CountDownLatch(1);
        // Frees the worker from another thread after 200 ms, so the RETRY submission below can
        // only run once that release happens.
        new Thread(() -> {
            sleep(200);
            retryRelease.countDown();
        }).start();
        retry.execute(() -> {
            ranOn.set(Thread.currentThread().getName());
            ran.countDown();
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The name prefix shows the task ran on a pool thread, not on the caller's.
        assertTrue(ranOn.get().startsWith("retry-"));
        retry.destroy();
        // Once destroyed, RETRY must give up with RejectedExecutionException; the preemptive
        // five-second timeout fails the test instead of letting it hang if it keeps retrying.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(RejectedExecutionException.class, () -> retry.execute(() -> {})));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void asyncConfigurationBeans() throws Exception {
        // Set as a system property, which the Spring context's environment reads, to override the
        // core pool size of spring-scheduled; the finally block clears it so later tests are not
        // affected.
        System.setProperty("concurrency.spring-scheduled.core-pool-size", "3");
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(AsyncAutoConfiguration.class)) {
            ScheduledExecutorServiceFactory scheduled = (ScheduledExecutorServiceFactory) spring.getBean(ScheduledExecutorService.class);
            assertEquals(3, scheduled.getExecutorService().getCorePoolSize());
            assertTrue(ExecutorServiceGlobalRegistry.get("spring-scheduled").isPresent());
            assertTrue(scheduled.schedule(() -> Thread.currentThread().getName(), 10, TimeUnit.MILLISECONDS).get().startsWith("spring-scheduled-"));
            // The taskExecutor bean runs work on threads whose names start with spring-.
            assertTrue(spring.getBean("taskExecutor", SchedulingTaskExecutor.class).submit(() -> Thread.currentThread().getName()).get().startsWith("spring-"));
            // Fetching by type requires exactly one ExecutorServiceFactory bean, whose queue is
            // expected to hold 20 tasks.
            assertEquals(20, spring.getBean(ExecutorServiceFactory.class).getAudit().getMaxQueueSize());
        } finally {
            System.clearProperty("concurrency.spring-scheduled.core-pool-size");
        }
        // Closing the context must remove both pools from the registry.
        assertFalse(ExecutorServiceGlobalRegistry.get("spring-scheduled").isPresent());
        assertFalse(ExecutorServiceGlobalRegistry.get("spring").isPresent());
    }
}
