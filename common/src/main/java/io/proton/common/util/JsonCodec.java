package io.proton.common.util;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * Writes an object's fields, private ones included, as UTF-8 JSON.
 */
public class JsonCodec<T> {

    private static final Gson GSON = new Gson();

    private final Class<T> clazz;

    public JsonCodec(Class<T> clazz) {
        this.clazz = clazz;
    }

    public byte[] toBytes(T obj) {
        return GSON.toJson(obj, clazz).getBytes(StandardCharsets.UTF_8);
    }
}
