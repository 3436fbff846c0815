/*
 * Stand-in for Firebase Realtime Database (not served): the value at a location when it was read.
 * getValue(Class) fills the class's public fields by their name, or by @PropertyName where a field
 * has one, as Firebase does; keys with no field are ignored.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null && !value.isJsonNull();
    }

    /** Maps, lists, strings, numbers or booleans; null when there is no value. */
    public Object getValue() {
        // Gson makes every number a Double here, whereas Firebase gives whole numbers as Long.
        return exists() ? new Gson().fromJson(value, Object.class) : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return exists() ? (T) convert(value, type) : null;
    }

    private static Object convert(JsonElement json, Type type) {
        if (json == null || json.isJsonNull()) return null;
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (List.class.isAssignableFrom(raw)) {
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            if (json.isJsonArray()) {
                for (JsonElement e : json.getAsJsonArray()) list.add(convert(e, item));
            } else { // the tree keeps arrays as objects keyed by index
                // This stub turns an object into a list in key order, whereas the Firebase mapper
                // throws when a list meets a map.
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) list.add(convert(e.getValue(), item));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Type item = ((ParameterizedType) type).getActualTypeArguments()[1];
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) map.put(e.getKey(), convert(e.getValue(), item));
            return map;
        }
        if (json.isJsonPrimitive() || raw == Object.class) {
            return new Gson().fromJson(json, raw);
        }
        try {
            Object bean = raw.getDeclaredConstructor().newInstance();
            JsonObject object = json.getAsJsonObject();
            // Only public fields are filled here; the Firebase mapper also calls public setters,
            // and this stub ignores @PropertyName on methods.
            for (Class<?> c = raw; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
                    PropertyName name = field.getAnnotation(PropertyName.class);
                    JsonElement e = object.get(name != null ? name.value() : field.getName());
                    if (e != null && !e.isJsonNull()) field.set(bean, convert(e, field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseError.DatabaseException("Cannot read " + raw.getName() + ": " + e);
        }
    }
}
