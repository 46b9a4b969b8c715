/*
 * Builds a named ThreadPoolExecutor and takes its sizes, rejection policy and core-thread timeout
 * from three sources in turn: properties keyed concurrency.<name>.<key>, then the setters, then
 * defaults. All the ExecutorService methods forward to that pool. Spring calls afterPropertiesSet
 * after it injects the PropertyResolver and sets the fields, and the static of factories make the
 * same call themselves. afterPropertiesSet must run before any other call, because every delegate
 * uses the pool it creates. destroy stops the pool and removes its name from
 * ExecutorServiceGlobalRegistry, the registry that afterPropertiesSet adds it to.
 */
package com.selvavel.common.spring.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.PropertyResolver;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.util.Assert;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ExecutorServiceFactory implements AuditableExecutorService, InitializingBean, DisposableBean {
    /**
     * This is the floor for the derived queue capacity when neither a property nor the field gives
     * one; a core pool larger than 500 gets twice its core size instead.
     */
    public static final int DEFAULT_QUEUE_SIZE = 1000;

    private static final Logger log = LoggerFactory.getLogger(ExecutorServiceFactory.class);
    /**
     * Picks which RejectedExecutionHandler handler() builds; a property with key "rejected"
     * overrides the field.
     */
    public enum RejectionPolicy {
        /**
         * run task in the context of submitter thread
         */
        CALLER_RUN,
        /**
         * reject task
         */
        REJECT,
        /**
         * discard task if thread pool is exhausted
         */
        DISCARD,
        /**
         * Put task back in the queue and retry
         */
        RETRY
    }

    private String name;

    /**
     * Null means derive the size, and 0 selects EmptyQueue rather than a bounded deque.
     * afterPropertiesSet overwrites it with the resolved value.
     */
    private Integer queueSize;

    /**
     * Null means resolve from a property or the default. Initialization replaces it with the
     * resolved value, so the getters and getAudit later see the effective size.
     */
    private Integer corePoolSize;

    private Integer maxPoolSize;

    /**
     * Threads above the core size exit after this much idle time, and core threads do too when
     * core-thread timeout is on.
     */
    private long keepAliveTimeInMinutes = 1;

    private final PropertyResolver resolver;

    private RejectionPolicy rejectionPolicy = RejectionPolicy.CALLER_RUN;

    private boolean allowCoreThreadTimeout = false;

    /**
     * Only afterPropertiesSet assigns it, so it stays null until then.
     */
    private ThreadPoolExecutor executorService;

    @Autowired
    public ExecutorServiceFactory(PropertyResolver resolver) {
        this.resolver = resolver;
    }

    public static final ExecutorServiceFactory of(String name, Integer queueSize, Integer corePoolSize, Integer maxPoolSize) {
        return of(name, queueSize, corePoolSize, maxPoolSize, RejectionPolicy.CALLER_RUN);
    }

    /**
     * The checks unbox their arguments, so a null size throws NullPointerException before any
     * check message. Properties come from a new StandardEnvironment, meaning JVM system properties
     * and OS environment variables, so concurrency.<name>.* values still override the arguments.
     */
    public static final ExecutorServiceFactory of(String name, Integer queueSize, Integer corePoolSize, Integer maxPoolSize, RejectionPolicy rejectionPolicy) {
        Preconditions.checkArgument(queueSize >= 0, "queueSize must be 0 or higher");
        Preconditions.checkArgument(corePoolSize > 0, "corePoolSize must be bigger than 1");
        Preconditions.checkArgument(maxPoolSize > 0, "maxPoolSize must be bigger than 1");
        ExecutorServiceFactory result = new ExecutorServiceFactory(new StandardEnvironment());
        result.setName(name);
        result.setQueueSize(queueSize);
        result.setCorePoolSize(corePoolSize);
        result.setMaxPoolSize(maxPoolSize);
        result.setRejectionPolicy(rejectionPolicy);
        try {
            result.afterPropertiesSet();
        } catch (Exception e) {
            // Throwables.propagate rethrows a checked exception wrapped in a RuntimeException, so
            // a failed initialization never returns a half-built factory.
            Throwables.propagate(e);
        }
        return result;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.hasText(name, "executor name can't be blank");
        // The resolved values replace the fields so that the getters, getAudit and the log report
        // the effective sizes. Example: for name io with no properties, no fields and 8
        // processors, core is 8, max is 16 and the queue is max(1000, 16) = 1000.
        queueSize = resolveQueueSize();
        corePoolSize = resolveCorePoolSize();
        maxPoolSize = resolveMaxPoolSize();
        // ThreadPoolExecutor adds threads beyond the core size only when the queue refuses an
        // offer, so with a 1000-slot deque the max size matters only once 1000 tasks are waiting.
        // It also throws IllegalArgumentException if max is below core, for example a
        // core-pool-size property of 20 with maxPoolSize 8.
        executorService = new ThreadPoolExecutor(resolveCorePoolSize(), resolveMaxPoolSize(), keepAliveTimeInMinutes,
                TimeUnit.MINUTES, createQueue(), threadFactory(), handler());
        // The core-thread-timeout property takes precedence over the field.
        executorService.allowCoreThreadTimeOut(resolve("core-thread-timeout", Boolean.class).orElse(allowCoreThreadTimeout));
        ExecutorServiceGlobalRegistry.register(name, executorService);
        log.info("executor service {} created with configuration : coreSize: {}, maxSize: {}, queueSize:{}",
                name, executorService.getCorePoolSize(), executorService.getMaximumPoolSize(), queueSize);
    }

    private BlockingQueue<Runnable> createQueue() {
        // LinkedBlockingDeque refuses a capacity of 0, which is why that value goes to the
        // separate EmptyQueue branch.
        if (queueSize > 0) {
            return new LinkedBlockingDeque<>(queueSize);
        } else {
            return new EmptyQueue();
        }
    }

    @Override
    public void destroy() throws Exception {
        if (executorService != null) {
            // shutdownNow interrupts running tasks and returns the queued ones, which are dropped
            // here.
            executorService.shutdownNow();
        }
        // Runs even when the pool was never created.
        ExecutorServiceGlobalRegistry.unregister(name);
    }

    /**
     * Throws NullPointerException if called before afterPropertiesSet.
     */
    public int getActiveCount() {
        return executorService.getActiveCount();
    }

    private int resolveQueueSize() {
        // Precedence is property, then field, then default; for example, a core size of 600 gives
        // a default queue of 1200.
        return resolve("queue-size", Integer.class).or(() -> Optional.ofNullable(queueSize))
                .orElseGet(() -> Math.max(DEFAULT_QUEUE_SIZE, resolveCorePoolSize() * 2));
    }

    private RejectedExecutionHandler handler() {
        // The resolver converts the property to the enum, so the value must match a constant name
        // such as DISCARD.
        switch (resolve("rejected", RejectionPolicy.class).orElse(rejectionPolicy)) {
            case RETRY:
                // Blocks the submitter for one second, then resubmits. A second rejection comes
                // back through this handler, so the caller keeps waiting in one-second steps. A
                // shut down pool never takes the task, so it is rejected at once.
                return new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        if (executor.isShutdown()) {
                            throw new RejectedExecutionException("executor " + name + " is shut down");
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw Throwables.propagate(e);
                        }
                        executor.execute(r);
                    }
                };

            // Throws to the submitter with no message, even when the pool is only full.
            case REJECT:
                return new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        throw new RejectedExecutionException();
                    }
                };

            // Drops the task. After shutdown the warning is skipped as well, so tasks submitted
            // then vanish without a log.
            case DISCARD:
                return new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        if (!executor.isShutdown()) {
                            log.warn("thread pool {} exhausted task discarded - active: {}, queue: {}",
                                    name, executor.getActiveCount(), executor.getQueue().size());

                        }
                    }
                };
            // Runs the task on the submitting thread, which slows submission down to the pool's
            // pace. After shutdown the task is dropped silently.
            case CALLER_RUN:
            default:
                return new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        if (!executor.isShutdown()) {
                            log.warn("thread pool {} exhausted  - active: {}, queue: {}", name, executor.getActiveCount(), executor.getQueue().size());
                            r.run();
                        }
                    }
                };
        }
    }

    private ThreadFactory threadFactory() {
        // Threads are named name-0, name-1 and so on, for example io-0.
        return new ThreadFactoryBuilder().setNameFormat(name + "-%d").build();
    }

    private int resolveMaxPoolSize() {
        return resolve("max-pool-size", Integer.class).or(() -> Optional.ofNullable(maxPoolSize))
                .orElseGet(() -> defaultMaxPoolSize());
    }

    /**
     * Subclasses can override this; the base version doubles the resolved core size, for example 8
     * on 4 processors.
     */
    protected int defaultMaxPoolSize() {
        return resolveCorePoolSize() * 2;
    }

    private <T> Optional<T> resolve(String key, Class<T> clazz) {
        // A missing property gives an empty Optional, so callers fall back to the field and then
        // the default.
        return Optional.ofNullable(resolver.getProperty("concurrency." + name + "." + key, clazz));
    }

    private int resolveCorePoolSize() {
        return resolve("core-pool-size", Integer.class)
                .or(() -> Optional.ofNullable(corePoolSize))
                .orElseGet(() -> defaultCorePoolSize());
    }

    protected int defaultCorePoolSize() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public AuditableExecutorService.Audit getAudit() {
        // Reports the resolved max and queue sizes stored at initialization alongside the live
        // active and queued counts.
        return new AuditableExecutorService.Audit(getActiveCount(), maxPoolSize, executorService.getQueue().size(), queueSize);
    }

    @Override
    public void shutdown() {
        // From here on, each delegate goes through the Lombok getter to the pool built in
        // afterPropertiesSet.
        getExecutorService().shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return getExecutorService().shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return getExecutorService().isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return getExecutorService().isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return getExecutorService().awaitTermination(timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return getExecutorService().submit(task);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return getExecutorService().submit(task, result);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return getExecutorService().submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return getExecutorService().invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException {
        return getExecutorService().invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return getExecutorService().invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return getExecutorService().invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        getExecutorService().execute(command);
    }
}
