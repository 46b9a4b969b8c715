/*
 * Declares a factory that returns a Netty channel handler for either the client or the server
 * side, given an audit component.
 */
package com.selvavel.common.logging.audit.http.netty;

import com.selvavel.common.logging.audit.core.AuditLoggerMetadata;

import io.netty.channel.ChannelHandler;

public interface ChannelHandlerFactory {

    ChannelHandler build(ChannelHandlerType type, AuditLoggerMetadata.AuditLoggerComponent component);

    enum ChannelHandlerType {
        CLIENT, SERVER
    }

}
