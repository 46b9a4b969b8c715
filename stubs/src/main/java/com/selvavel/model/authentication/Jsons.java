// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model.authentication;

import java.util.Map;
import java.util.Optional;

import org.svenson.JSONParseException;
import org.svenson.JSONParser;

public final class Jsons {

    /**
     * A top-level field of a JSON object as text, empty when the object lacks it or the text is
     * not a JSON object.
     */
    public static Optional<String> readField(String field, String json) {
        try {
            Map<?, ?> object = JSONParser.defaultJSONParser().parse(Map.class, json);
            return Optional.ofNullable(object).map(o -> o.get(field)).map(String::valueOf);
        } catch (JSONParseException e) {
            return Optional.empty();
        }
    }

    private Jsons() {
    }
}
