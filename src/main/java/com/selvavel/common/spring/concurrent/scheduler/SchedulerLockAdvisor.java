/*
 * Wires SchedulerLock into Spring AOP. The advisor matches methods that carry the annotation and
 * wraps them in an interceptor. On each call the interceptor checks the return type and builds a
 * lock configuration from the annotation. It then hands the invocation to a task executor, which
 * runs it only if the provider grants the lock.
 */
package com.selvavel.common.spring.concurrent.scheduler;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AbstractPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Autowired;

public class SchedulerLockAdvisor extends AbstractPointcutAdvisor {

    private static final Logger log = LoggerFactory.getLogger(SchedulerLockAdvisor.class);

    private final Pointcut pointcut;

    private final SchedulerLockInterceptor advice;

    @Autowired
    public SchedulerLockAdvisor(SchedulerLockProvider schedulerLockProvider) {
        log.info("Registering SchedulerLock advisor");
        // Only methods with the annotation directly present are matched; an annotation on the
        // class does not select its methods.
        pointcut = AnnotationMatchingPointcut.forMethodAnnotation(SchedulerLock.class);
        // The default timeout of 10 minutes, which is 600000 ms, applies whenever an annotation's
        // timeout is negative.
        advice = new SchedulerLockInterceptor(
                new SchedulerLockConfigurationExtractor((int) TimeUnit.MINUTES.toMillis(10)),
                new SchedulerLockTaskExecutorImpl(schedulerLockProvider)
        );
    }

    @Override
    public Pointcut getPointcut() {
        return pointcut;
    }

    @Override
    public SchedulerLockInterceptor getAdvice() {
        return advice;
    }


    @AllArgsConstructor
    private static class SchedulerLockInterceptor implements MethodInterceptor {

        private final SchedulerLockConfigurationExtractor lockConfigurationExtractor;

        private final SchedulerLockTaskExecutor lockingTaskExecutor;

        @Override
        public Object invoke(MethodInvocation methodInvocation) throws Throwable {
            Class<?> returnType = methodInvocation.getMethod().getReturnType();
            // Checked on every call, before any lock is taken. A skipped run has no value to
            // return, which a primitive type such as int cannot hold; void and reference return
            // types pass.
            if (returnType.isPrimitive() && !void.class.equals(returnType)) {
                throw new RuntimeException("SchedulerLock annotation can be used only on method with 'void' return type");
            }
            Optional<SchedulerLockConfiguration> config = lockConfigurationExtractor.getLockConfiguration(methodInvocation.getThis(), methodInvocation.getMethod());
            // proceed runs only inside executeWithLock. Exceptions from the target method
            // propagate out after the lock is released.
            return lockingTaskExecutor.executeWithLock(methodInvocation::proceed, config.orElseThrow(() -> new RuntimeException("Cannot load configuration of SchedulerLock annotation"))).getResult();
        }
    }

}
