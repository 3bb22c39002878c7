package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson;

import java.lang.reflect.Type;

/** Context for serialization that is passed to a custom serializer during invocation of its {@link JsonSerializer#serialize(Object, Type, JsonSerializationContext)} method. */
public interface JsonSerializationContext {

    public JsonElement serialize(Object src);

    /**
     * Use this form for generic types, so type arguments are not lost.
     */
    public JsonElement serialize(Object src, Type typeOfSrc);
}
