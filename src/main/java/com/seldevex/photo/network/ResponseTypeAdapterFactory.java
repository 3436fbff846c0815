/*
 * A Gson adapter factory that answers only for BaseResponse and its subclasses, handing each of
 * them a ResponseTypeAdapter. For every other type, create returns null, which tells Gson to ask
 * the next registered factory.
 */
package com.seldevex.photo.network;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ResponseTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        if (!BaseResponse.class.isAssignableFrom(type.getRawType())) {
            return null;
        }

        // The raw cast is unchecked, and one adapter class serves every parameterization of
        // BaseResponse because it never sees T.
        return (TypeAdapter<T>) new ResponseTypeAdapter();
    }

    private static class ResponseTypeAdapter extends TypeAdapter<BaseResponse> {

        @Override
        public void write(JsonWriter out, BaseResponse value) {
            // Not used
        }

        @Override
        public BaseResponse read(JsonReader in) throws IOException {
            return null;
        }
    }
}
