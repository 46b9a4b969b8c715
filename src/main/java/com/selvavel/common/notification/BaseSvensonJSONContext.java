/*
 * Turns JSON text into arrays of messages, and messages back into JSON, using a Svenson parser and
 * generator supplied by the caller. Subclasses supply the concrete message class for the array and
 * the conversion from a parsed map. Every parse path first reads the input to a string and then
 * goes through parseJSON, which rethrows Svenson parse errors and failed casts as ParseException
 * at offset 0. getParser and getGenerator expose the same parser and generator through the CometD
 * JSONContext interfaces.
 */
package com.selvavel.common.notification;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cometd.bayeux.Message;
import org.cometd.common.JSONContext;
import org.svenson.JSON;
import org.svenson.JSONParseException;
import org.svenson.JSONParser;

/**
 * CometD JSON context that parses and generates Bayeux messages with Svenson.
 *
 * @param <T> the type of the messages
 */
public abstract class BaseSvensonJSONContext<T extends Message.Mutable> {

    private final JSON jsonGenerator;

    private final JSONParser jsonParser;

    /**
     * Type the data of each parsed message is read as; null keeps the parsed maps and lists.
     */
    private final Class<?> type;

    public BaseSvensonJSONContext(JSON jsonGenerator, JSONParser jsonParser) {
        this(jsonGenerator, jsonParser, null);
    }

    public BaseSvensonJSONContext(JSON jsonGenerator, JSONParser jsonParser, Class<?> type) {
        this.jsonGenerator = jsonGenerator;
        this.jsonParser = jsonParser;
        this.type = type;
    }

    /**
     * Used as the component type of the array that parse creates, which is then cast to T[], so it
     * must match T.
     */
    protected abstract Class targetClass();

    protected abstract T toMessage(Map<String, Object> message);

    public T[] parse(InputStream stream) throws ParseException {
        // Bytes are always decoded as UTF-8, whatever the platform default is.
        return parse(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public T[] parse(Reader reader) throws ParseException {
        return parse(read(reader));
    }

    /**
     * Reads a JSON object or an array of them, each one as a message.
     */
    @SuppressWarnings("unchecked")
    public T[] parse(String json) throws ParseException {
        Object parsed = parseJSON(Object.class, json);
        // A single object is wrapped in a one-element list, so both shapes go through the same
        // loop.
        List<Map<String, Object>> messages = parsed instanceof List ? (List<Map<String, Object>>) parsed : Collections.singletonList((Map<String, Object>) parsed);
        T[] result = (T[]) Array.newInstance(targetClass(), messages.size());
        for (int i = 0; i < result.length; i++) {
            Map<String, Object> message = messages.get(i);
            // Messages with no data are left as parsed, even when a type is set.
            if (type != null && message.get(Message.DATA_FIELD) != null) {
                // The data value is written back to JSON and parsed again as type, so a map such
                // as {"x":1} becomes an instance of type. The map is changed in place before
                // toMessage sees it.
                message.put(Message.DATA_FIELD, parseJSON(type, jsonGenerator.forValue(message.get(Message.DATA_FIELD))));
            }
            result[i] = toMessage(message);
        }
        return result;
    }

    public String generate(T message) {
        return jsonGenerator.forValue(message);
    }

    public String generate(List<T> messages) {
        return jsonGenerator.forValue(messages);
    }

    public JSONContext.Parser getParser() {
        return new JSONContext.Parser() {
            @Override
            public <R> R parse(Reader reader, Class<R> type) throws ParseException {
                // Here the target type comes from the caller, not from the field.
                return parseJSON(type, read(reader));
            }
        };
    }

    public JSONContext.Generator getGenerator() {
        return jsonGenerator::forValue;
    }

    private <R> R parseJSON(Class<R> target, String json) throws ParseException {
        try {
            // For Object the parser chooses maps, lists or plain values itself; for any other
            // target it binds the JSON to that class.
            return target == Object.class ? target.cast(jsonParser.parse(json)) : jsonParser.parse(target, json);
        } catch (JSONParseException | ClassCastException e) {
            throw parseException(json, e);
        }
    }

    private static String read(Reader reader) throws ParseException {
        try {
            return CharStreams.toString(reader);
        } catch (IOException e) {
            // Read failures are also reported as ParseException, so callers handle a single
            // checked exception.
            throw parseException("cannot read JSON", e);
        }
    }

    private static ParseException parseException(String message, Exception cause) {
        // The offset is 0 because the position of the error is not known here.
        ParseException parseException = new ParseException(message, 0);
        parseException.initCause(cause);
        return parseException;
    }
}
