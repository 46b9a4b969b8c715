/*
 * Builds audit channel handlers with ChannelHandlerFactory and drives them through Netty
 * EmbeddedChannel, so no sockets are involved. A server handler sees the request inbound and the
 * response outbound, and a client handler sees them the other way round. Two rounds on each
 * handler give four entries, and every entry must carry the method, the URI with its query, status
 * 204, and the X-Real-IP address as the remote. With storage "none" the factory returns a plain
 * ChannelDuplexHandler that passes the same request object through and logs nothing.
 */
package com.selvavel.common.logging.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.common.logging.audit.core.AuditLoggerMetadata.AuditLoggerComponent;
import com.selvavel.common.logging.audit.http.netty.ChannelHandlerFactory;
import com.selvavel.common.logging.audit.http.netty.ChannelHandlerFactory.ChannelHandlerType;

import java.util.List;
import java.util.Map;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ch.qos.logback.classic.spi.ILoggingEvent;

class NettyAuditTest {

    private static FullHttpRequest request() {
        // The X-Real-IP header, not the Host header, is what every entry expects as auditRemote.
        FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.PUT, "/devices/1?force=true");
        request.headers().set("X-Real-IP", "10.1.2.3");
        request.headers().set("Host", "localhost");
        return request;
    }

    private static DefaultFullHttpResponse response() {
        return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NO_CONTENT);
    }

    @Test
    void serverAndClientHandlersLogEachExchange() {
        List<ILoggingEvent> log = AuditBeans.captureAuditLog();
        try (AnnotationConfigApplicationContext spring = AuditBeans.start(Map.of("audit.logging.storage", "logger"))) {
            ChannelHandlerFactory factory = spring.getBean(ChannelHandlerFactory.class);

            // One channel per direction. The same factory builds both, and only the handler type
            // differs.
            EmbeddedChannel server = new EmbeddedChannel(factory.build(ChannelHandlerType.SERVER, AuditLoggerComponent.REST));
            EmbeddedChannel client = new EmbeddedChannel(factory.build(ChannelHandlerType.CLIENT, AuditLoggerComponent.REST));
            for (int exchange = 0; exchange < 2; exchange++) {
                server.writeInbound(request());
                // The request is taken out of the channel before the response is written, which is
                // the order of a server exchange.
                server.readInbound();
                server.writeOutbound(response());

                client.writeOutbound(request());
                // On the client side the request leaves outbound first and the response comes back
                // inbound.
                client.writeInbound(response());
            }
        }
        // Two rounds times two handlers give four entries.
        assertEquals(4, log.size());
        for (ILoggingEvent event : log) {
            Map<String, String> mdc = event.getMDCPropertyMap();
            assertEquals(List.of("PUT", "/devices/1?force=true", "204", "10.1.2.3"),
                    List.of(mdc.get("auditMethod"), mdc.get("auditUri"), mdc.get("auditResponseCode"), mdc.get("auditRemote")));
        }
    }

    @Test
    void withoutStorageHandlersPassThrough() {
        try (AnnotationConfigApplicationContext spring = AuditBeans.start(Map.of("audit.logging.storage", "none"))) {
            EmbeddedChannel channel = new EmbeddedChannel(spring.getBean(ChannelHandlerFactory.class).build(ChannelHandlerType.SERVER, AuditLoggerComponent.REST));
            // The exact class is checked, so any auditing subclass of ChannelDuplexHandler would
            // fail the test.
            assertSame(ChannelDuplexHandler.class, channel.pipeline().first().getClass());
            FullHttpRequest request = request();
            channel.writeInbound(request);
            // The identical request object comes out, so the pass-through handler neither copies
            // nor wraps it.
            assertSame(request, channel.readInbound());
            assertTrue(AuditBeans.captureAuditLog().isEmpty());
        }
    }
}
