/*
 * Stand-in for the slide-server SDK, which can't be had here: the query and JSON helpers that the
 * transfer code calls.
 */
package com.pathomation;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class PMA {

    /**
     * Encodes a query value; spaces become "%20" and null becomes "".
     */
    public static String pmaQ(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Reads a response body; an error status throws.
     */
    public static StringBuffer getJSONAsStringBuffer(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new StringBuffer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static boolean isJSONObject(String value) {
        return value != null && value.trim().startsWith("{");
    }

    public static JSONObject getJSONObjectResponse(String value) {
        return new JSONObject(value);
    }
}
