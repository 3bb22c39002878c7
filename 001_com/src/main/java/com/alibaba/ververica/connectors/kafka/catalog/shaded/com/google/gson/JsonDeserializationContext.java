package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson;

import java.lang.reflect.Type;

/** Context for deserialization that is passed to a custom deserializer during invocation of its {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} */
public interface JsonDeserializationContext {

    /**
     * Deserializes a nested element with the registered adapters for typeOfT.
     */
    public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
