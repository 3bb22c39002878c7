package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.internal;

/** Gson specific build configuration fields and/or helpers usable by the main code. */
public final class GsonBuildConfig {

    /** The version of the library. */
    public static final String VERSION = "2.8.5";

    /**
     * Private, so the class only holds constants and cannot be instantiated.
     */
    private GsonBuildConfig() {
    }
}
