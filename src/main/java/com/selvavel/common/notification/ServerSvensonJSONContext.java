/*
 * Adapts the Svenson JSON generator and parser to CometD's server-side JSON context, producing
 * mutable server messages; the generic conversion comes from BaseSvensonJSONContext, while this
 * class supplies the concrete message class and the map-to-message step.
 */
package com.selvavel.common.notification;

import com.selvavel.model.JSONBase;

import java.util.Map;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.common.JSONContext;
import org.cometd.server.ServerMessageImpl;
import org.svenson.JSON;
import org.svenson.JSONParser;

public class ServerSvensonJSONContext
        extends BaseSvensonJSONContext<ServerMessage.Mutable> implements JSONContext.Server {

    /**
     * Takes the generator and parser from JSONBase, as the type-only constructor does.
     */
    public ServerSvensonJSONContext() {
        super(JSONBase.getJSONGenerator(), JSONBase.getJSONParser());
    }

    /**
     * Create {@link JSONContext} with given data type.
     * 
     * @param type
     *            data type
     */
    public ServerSvensonJSONContext(Class<?> type) {
        super(JSONBase.getJSONGenerator(), JSONBase.getJSONParser(), type);
    }

    public ServerSvensonJSONContext(JSON jsonGenerator, JSONParser jsonParser) {
        super(jsonGenerator, jsonParser);
    }

    public ServerSvensonJSONContext(JSON jsonGenerator, JSONParser jsonParser,
            final Class<?> type) {
        super(jsonGenerator, jsonParser, type);
    }

    /**
     * Names ServerMessageImpl, the same class that toMessage instantiates.
     */
    @Override
    protected Class targetClass() {
        return ServerMessageImpl.class;
    }

    @Override
    protected ServerMessage.Mutable toMessage(Map<String, Object> message) {
        // Copies every entry of the parsed map into a newly created message.
        ServerMessageImpl messageImpl = new ServerMessageImpl();
        messageImpl.putAll(message);
        return messageImpl;
    }
}
