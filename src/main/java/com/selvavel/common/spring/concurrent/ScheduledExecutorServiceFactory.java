/*
 * Builds a named ScheduledThreadPoolExecutor as a Spring bean and exposes it through the
 * ScheduledExecutorService interface by forwarding every call to it. Spring, or a caller, sets the
 * name and optional sizing first. afterPropertiesSet then resolves the pool size from properties,
 * creates the executor with named threads and a caller-runs rejection handler, and registers it in
 * ExecutorServiceGlobalRegistry under that name. destroy stops the executor with shutdownNow and
 * removes the registry entry. The forwarding methods read the executor field, so they need
 * afterPropertiesSet to have run first.
 */
package com.selvavel.common.spring.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.PropertyResolver;
import org.springframework.util.Assert;

/**
 * this factory class for {@link ScheduledThreadPoolExecutor} for a given name
 * <ul>
 * <li>fetch configuration parameters for given name
 * <li>use default values if not defined
 * <li>creates the {@link ScheduledThreadPoolExecutor} with name prefix attached to it's thread names
 * <li>register {@link ScheduledThreadPoolExecutor} in {@link ExecutorServiceGlobalRegistry}
 * </ul>
 */
@Data
public class ScheduledExecutorServiceFactory implements ScheduledExecutorService, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(ScheduledExecutorServiceFactory.class);

    public static final int DEFAULT_QUEUE_SIZE = 10;
    /**
     * Required, and must be set before afterPropertiesSet, which rejects a blank value. It is used
     * as the property prefix, the thread-name prefix and the registry key.
     */
    private String name;
    /**
     * Fallback pool size, used only when no concurrency.<name>.core-pool-size property is found;
     * null falls through to the processor count.
     */
    private Integer corePoolSize;
    /**
     * Read only in afterPropertiesSet, so changing it later through the setter does not affect an
     * executor that already exists.
     */
    private long keepAliveTimeInMinutes = 1;
    private final PropertyResolver resolver;

    /**
     * Null until afterPropertiesSet runs; every forwarding method dereferences it through the
     * generated getter.
     */
    private ScheduledThreadPoolExecutor executorService;

    /**
     * With this constructor the name must be set through its setter before initialization, or the
     * blank-name check fails.
     */
    @Autowired
    public ScheduledExecutorServiceFactory(PropertyResolver resolver) {
        this.resolver = resolver;
    }

    public ScheduledExecutorServiceFactory(PropertyResolver resolver, String name) {
        this.resolver = resolver;
        this.name = name;
    }

    @Override
    public void afterPropertiesSet() {
        Assert.hasText(name, "executor name can't be blank");
        // The pool size, the thread factory and the handler all read name, which is why name is
        // checked before this line.
        executorService = new ScheduledThreadPoolExecutor(resolveCorePoolSize(), threadFactory(), handler());
        executorService.setKeepAliveTime(keepAliveTimeInMinutes, TimeUnit.MINUTES);
        // Registered under the same name that destroy later unregisters.
        ExecutorServiceGlobalRegistry.register(name, executorService);

        log.info("executor service {} created with configuration : coreSize: {}", name, executorService.getCorePoolSize());
    }

    @Override
    public void destroy() {
        // Guards the case where initialization failed or never ran; unregister is still called
        // with the name.
        if (executorService != null) {
            // shutdownNow interrupts running tasks and drops queued ones, including pending
            // periodic schedules.
            executorService.shutdownNow();
        }
        ExecutorServiceGlobalRegistry.unregister(getName());
    }

    private RejectedExecutionHandler handler() {
        // While the pool is open, a rejected task runs on the submitting thread. Once the pool is
        // shut down, the task is dropped without an error or a log entry.
        return (Runnable r, ThreadPoolExecutor executor) -> {
            if (!executor.isShutdown()) {
                log.warn("scheduled thread pool {} exhausted  - active: {}, queue: {}", name, executor.getActiveCount(), executor.getQueue().size());
                r.run();
            }
        };
    }

    private ThreadFactory threadFactory() {
        // The builder numbers the threads, so the name "mail" gives threads mail-0, mail-1 and so
        // on.
        return new ThreadFactoryBuilder().setNameFormat(name + "-%d").build();
    }

    private <T> Optional<T> resolve(String key, Class<T> clazz) {
        // Looks up concurrency.<name>.<key> and converts it to clazz; a missing property yields an
        // empty Optional.
        return Optional.ofNullable(resolver.getProperty("concurrency." + name + "." + key, clazz));
    }

    private int resolveCorePoolSize() {
        // Precedence is the property, then the corePoolSize field, then the processor count. For
        // example, with no property and corePoolSize 4 the pool gets 4; with neither set, an
        // 8-core machine gets 8.
        return resolve("core-pool-size", Integer.class).or(()->Optional.ofNullable(corePoolSize)).orElseGet(this::threads);
    }

    private int threads() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // Each interface method from here on forwards its arguments unchanged to the executor and
        // returns its result.
        return getExecutorService().schedule(command, delay, unit);
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        return getExecutorService().schedule(callable, delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        return getExecutorService().scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return getExecutorService().scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }

    @Override
    public void shutdown() {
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
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return getExecutorService().invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        return getExecutorService().invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return getExecutorService().invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(Runnable command) {
        getExecutorService().execute(command);
    }

}
