package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson;

import java.lang.reflect.Type;

/** Interface representing a custom serializer for Json. You should write a custom serializer, if you are not happy with the default serialization done by Gson. You will also need to register this serializer with  Gson using{@link com.google.gson.GsonBuilder#registerTypeAdapter(Type, Object)}. */
public interface JsonSerializer<T> {

    /**
     * Returns the JSON tree that stands for src.
     */
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
