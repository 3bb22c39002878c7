package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson;

import java.lang.reflect.Type;

/** Interface representing a creator of object instances that can be used during deserialization. */
public interface InstanceCreator<T> {

    /**
     * Returns a new instance of the type being deserialized.
     */
    public T createInstance(Type type);
}
