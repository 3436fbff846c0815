/*
 * Rewrites a reply before Gson parses it. When the status is "fail", the data element is moved
 * under the "fail" key, so it fills the validation map of BaseResponse rather than the typed data
 * field.
 */
package com.seldevex.photo.network;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ResponseDeserializer<T> implements JsonDeserializer<T> {

    @Override
    public T deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
            throws JsonParseException {

        // A fresh Gson without this deserializer parses the result, so parsing does not recurse
        // back into deserialize for the same type.
        Gson gson = new Gson();
        JsonObject jsonObject = json.getAsJsonObject();
        // This throws if the element is not a JSON object or has no status member.
        if (jsonObject.get("status").getAsString().equalsIgnoreCase("fail")) {
            jsonObject.add("fail", jsonObject.get("data"));
            jsonObject.remove("data");
        }

        return gson.fromJson(jsonObject, typeOfT);
    }
}
