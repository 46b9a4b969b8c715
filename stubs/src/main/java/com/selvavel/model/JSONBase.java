// Stand-in for the platform model (com.selvavel.model / com.selvavel.exception), which is not in this
// repository: only the members this library calls, see the README.
package com.selvavel.model;

import org.svenson.JSON;
import org.svenson.JSONParser;

public class JSONBase {

    public static JSON getJSONGenerator() {
        return JSON.defaultJSON();
    }

    public static JSONParser getJSONParser() {
        return JSONParser.defaultJSONParser();
    }
}
