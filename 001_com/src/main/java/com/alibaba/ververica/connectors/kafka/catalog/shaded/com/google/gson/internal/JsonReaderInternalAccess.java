package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.internal;

import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.stream.JsonReader;

import java.io.IOException;

/** Access to private {@code JsonReader} Internals. For internal Gson use only! */
public abstract class JsonReaderInternalAccess {

    /**
     * This field is not final and stays null until it is assigned. Calls through it before then
     * fail.
     */
    public static JsonReaderInternalAccess INSTANCE;

    /** Changes the type of the current property name token to a string value. */
    public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
