package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson;

/** A strategy definition that is used to decide whether a field or a top-level class should be serialized or deserialized as part of the JSON output/input. */
public interface ExclusionStrategy {

    /**
     * Returning true leaves the field out of serialization and deserialization.
     */
    public boolean shouldSkipField(FieldAttributes f);

    /**
     * Returning true leaves out every value of that class.
     */
    public boolean shouldSkipClass(Class<?> clazz);
}
