/*
 * Builds Netty channel handlers that log HTTP exchanges for auditing. When the configuration
 * reports storage as disabled, it returns a plain ChannelDuplexHandler that passes events through.
 * Otherwise it wraps a freshly built Logbook in a Logbook client or server handler. Each Logbook
 * leaves out bodies and sends its output to an HttpAuditLoggerSink bound to the shared AuditLogger
 * and the given component.
 */
package com.selvavel.common.logging.audit.http.netty;

import com.selvavel.common.logging.audit.core.AuditLogger;
import com.selvavel.common.logging.audit.core.AuditLoggerConfiguration;
import com.selvavel.common.logging.audit.core.AuditLoggerMetadata;
import com.selvavel.common.logging.audit.http.HttpAuditLoggerSink;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.zalando.logbook.HeaderFilter;
import org.zalando.logbook.Logbook;
import org.zalando.logbook.WithoutBodyStrategy;
import org.zalando.logbook.netty.LogbookClientHandler;
import org.zalando.logbook.netty.LogbookServerHandler;

public class ChannelHandlerFactoryImpl implements ChannelHandlerFactory {

    private final AuditLoggerConfiguration configuration;
    private final AuditLogger auditLogger;

    @Override
    public ChannelHandler build(ChannelHandlerType type, AuditLoggerMetadata.AuditLoggerComponent component) {
        if (!configuration.isStorageEnabled()) {
            // The default ChannelDuplexHandler forwards every read and write unchanged, so callers
            // can add the result to a pipeline whether or not auditing is on.
            return new ChannelDuplexHandler();
        } else {
            switch (type) {
                case CLIENT:
                    return new LogbookClientHandler(getLogbook(component));
                case SERVER:
                    return new LogbookServerHandler(getLogbook(component));
                default:
                    // Reached only by a ChannelHandlerType constant that has no case above; a null
                    // type fails earlier with NullPointerException from the switch itself.
                    throw new IllegalArgumentException(String.format("Unsupported channel handler type '%s', supported values are '%s'", type, Joiner.on(",").join(ChannelHandlerType.values())));
            }
        }
    }

    /**
     * A new Logbook is built for each handler, so every handler gets its own sink bound to its
     * component.
     */
    private Logbook getLogbook(AuditLoggerMetadata.AuditLoggerComponent component) {
        return Logbook.builder()
                .strategy(new WithoutBodyStrategy())
                .headerFilters(ImmutableList.<HeaderFilter>of((headers) -> headers))
                .sink(new HttpAuditLoggerSink(auditLogger, component))
                .build();
    }

    @Autowired
    public ChannelHandlerFactoryImpl(final AuditLoggerConfiguration configuration, final AuditLogger auditLogger) {
        this.configuration = configuration;
        this.auditLogger = auditLogger;
    }

}
