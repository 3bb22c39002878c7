package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson;

import java.lang.reflect.Type;

/** Interface representing a custom deserializer for Json. You should write a custom deserializer, if you are not happy with the default deserialization done by Gson. You will also need to register this deserializer with  Gson using{@link com.google.gson.GsonBuilder#registerTypeAdapter(Type, Object)}. */
public interface JsonDeserializer<T> {

    /**
     * Throws JsonParseException when json cannot be converted to T.
     */
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
