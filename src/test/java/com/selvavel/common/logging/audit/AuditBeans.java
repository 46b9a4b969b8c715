/*
 * Provides two static helpers for audit tests. start builds and refreshes a Spring context from
 * the audit configuration, repository factory, logger, HTTP filter factory and Netty channel
 * handler factory, with the given properties placed ahead of every other property source.
 * captureAuditLog redirects the "AuditLogger" logback logger into an in-memory list. It must be
 * called before entries are written, or those entries are not captured.
 */
package com.selvavel.common.logging.audit;

import com.selvavel.common.logging.audit.core.AuditLoggerConfigurationImpl;
import com.selvavel.common.logging.audit.core.AuditLoggerImpl;
import com.selvavel.common.logging.audit.http.HttpFilterFactory;
import com.selvavel.common.logging.audit.http.netty.ChannelHandlerFactoryImpl;
import com.selvavel.common.logging.audit.repository.AuditLoggerRepositoryFactory;

import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The audit chain as a program wires it, with the "AuditLogger" log captured.
 */
public final class AuditBeans {

    public static AnnotationConfigApplicationContext start(Map<String, Object> properties) {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        // addFirst gives the test properties priority over any other source that defines the same
        // keys.
        spring.getEnvironment().getPropertySources().addFirst(new MapPropertySource("audit", properties));
        spring.register(AuditLoggerConfigurationImpl.class, AuditLoggerRepositoryFactory.class, AuditLoggerImpl.class,
                HttpFilterFactory.class, ChannelHandlerFactoryImpl.class);
        spring.refresh();
        return spring;
    }

    public static List<ILoggingEvent> captureAuditLog() {
        // The returned list is the appender's own list, which fills as events arrive after this
        // method returns.
        ListAppender<ILoggingEvent> appender = new ListAppender<>() {
            @Override
            protected void append(ILoggingEvent event) {
                // the MDC is read now, as the repository clears it right after logging
                event.prepareForDeferredProcessing();
                super.append(event);
            }
        };
        appender.start();
        Logger logger = (Logger) LoggerFactory.getLogger("AuditLogger");
        // Removing the existing appenders and turning off additivity keeps events out of other
        // appenders and the root logger. DEBUG lets entries logged at DEBUG, which P2 produces, be
        // captured.
        logger.detachAndStopAllAppenders();
        logger.setLevel(Level.DEBUG);
        logger.setAdditive(false);
        logger.addAppender(appender);
        return appender.list;
    }

    /**
     * Only static helpers, so no instance is needed.
     */
    private AuditBeans() {
    }
}
