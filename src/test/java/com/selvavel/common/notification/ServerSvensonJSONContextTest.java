/*
 * Plugs ServerSvensonJSONContext into a CometD BayeuxServerImpl through the "jsonContext" option.
 * It then checks that message batches parse from a string and from a reader, that generated JSON
 * parses back into equal messages, and that truncated input raises ParseException. The JSON
 * context is read only after start, and the server is stopped in finally even when an assertion
 * fails.
 */
package com.selvavel.common.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.common.JSONContext;
import org.cometd.server.BayeuxServerImpl;
import org.junit.jupiter.api.Test;

class ServerSvensonJSONContextTest {

    @Test
    void bayeuxServerParsesAndGeneratesWithTheSvensonContext() throws Exception {
        BayeuxServerImpl server = new BayeuxServerImpl();
        // The option takes a class name, and the server creates its JSON context from it when it
        // starts.
        server.setOption("jsonContext", ServerSvensonJSONContext.class.getName());
        server.start();
        try {
            JSONContext.Server json = server.getJSONContext();
            assertTrue(json instanceof ServerSvensonJSONContext);

            ServerMessage.Mutable[] messages = json.parse("[{\"channel\":\"/devices/1\",\"id\":\"7\",\"clientId\":\"c1\",\"data\":{\"temperature\":21}},"
                    + "{\"channel\":\"/meta/connect\",\"id\":\"8\",\"clientId\":\"c1\"}]");
            assertEquals(2, messages.length);
            assertEquals("/devices/1", messages[0].getChannel());
            assertEquals("7", messages[0].getId());
            assertEquals("c1", messages[0].getClientId());
            // The JSON integer arrives as a Long, so the comparison uses 21L, not 21.
            assertEquals(21L, ((Map<?, ?>) messages[0].getData()).get("temperature"));
            assertEquals("/meta/connect", json.parse(new StringReader("{\"channel\":\"/meta/connect\"}"))[0].getChannel());

            // A round trip through generate and parse yields equal messages, both for a list of
            // messages and for a single message.
            ServerMessage.Mutable[] again = json.parse(json.generate(Arrays.asList(messages)));
            assertEquals(List.of(messages[0], messages[1]), List.of(again[0], again[1]));
            assertEquals(messages[1], json.parse(json.generate(messages[1]))[0]);

            // The array is cut off after a key, so parsing must fail with ParseException rather
            // than return a partial batch.
            assertThrows(ParseException.class, () -> json.parse("[{\"channel\":"));
        } finally {
            server.stop();
        }
    }
}
