/*
 * Builds the thread pools and the Spring task executor and scheduler on top of them. Both pool
 * factories receive the environment's property resolver.
 */
package com.selvavel.common.spring.concurrent;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertyResolver;
import org.springframework.scheduling.SchedulingTaskExecutor;
import org.springframework.scheduling.concurrent.ConcurrentTaskExecutor;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.support.TaskUtils;

@Configuration
public class AsyncAutoConfiguration implements EnvironmentAware {

    private PropertyResolver resolver;

    @Override
    public void setEnvironment(Environment environment) {
        // Spring calls this while initializing the configuration instance, before its bean methods
        // run, so the factories get a set resolver.
        resolver = environment;
    }

    @Bean
    public AuditableExecutorService concurrentExecutor() {
        ExecutorServiceFactory factory = new ExecutorServiceFactory(resolver);
        factory.setName("spring");
        factory.setCorePoolSize(10);
        factory.setMaxPoolSize(20);
        factory.setKeepAliveTimeInMinutes(20L);
        factory.setAllowCoreThreadTimeout(true);
        factory.setQueueSize(20);
        return factory;
    }

    @Bean
    public ScheduledExecutorService scheduledExecutor() {
        ScheduledExecutorServiceFactory factory = new ScheduledExecutorServiceFactory(resolver);
        factory.setName("spring-scheduled");
        factory.setCorePoolSize(10);
        return factory;
    }

    @Bean
    public SchedulingTaskExecutor taskExecutor() {
        // This call goes through the container, so the task executor wraps the same singleton pool
        // bean rather than a second pool.
        return new ConcurrentTaskExecutor(concurrentExecutor());
    }

    @Bean
    public ConcurrentTaskScheduler taskScheduler() {
        ConcurrentTaskScheduler scheduler = new ConcurrentTaskScheduler(scheduledExecutor());
        // With this handler a failing run is logged and swallowed, so later runs of a repeating
        // task still happen.
        scheduler.setErrorHandler(TaskUtils.LOG_AND_SUPPRESS_ERROR_HANDLER);
        return scheduler;
    }

}
