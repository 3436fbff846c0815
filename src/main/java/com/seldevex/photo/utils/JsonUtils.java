package com.seldevex.photo.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;

public class JsonUtils {

    /**
     * The server's error text in a reply body: its "message", else its "error", else the first
     * validation entry of "data". Null when the body is null, not JSON or has none of them.
     */
    public static String getErrorMessage(String body) {
        if (body == null) return null;
        try {
            JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
            for (String key : new String[]{"message", "error"}) {
                if (reply.has(key) && reply.get(key).isJsonPrimitive()) return reply.get(key).getAsString();
            }
            if (reply.has("data") && reply.get("data").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : reply.getAsJsonObject("data").entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) return entry.getValue().getAsString();
                }
            }
        } catch (RuntimeException notJson) {
            return null;
        }
        return null;
    }

    public static String getErrorMessage(ResponseBody body) {
        if (body == null) return null;
        try {
            return getErrorMessage(body.string());
        } catch (IOException e) {
            return null;
        }
    }
}
