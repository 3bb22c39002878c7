package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.internal;

/** Constructs instances of {@code T}. */
public interface ObjectConstructor<T> {

    /**
     * Each call builds an instance of T for deserialization.
     */
    public T construct();
}
