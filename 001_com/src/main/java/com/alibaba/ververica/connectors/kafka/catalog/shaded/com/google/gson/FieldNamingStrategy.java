package com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson;

import java.lang.reflect.Field;

/** A mechanism for applying a coding style or standard when you need to name the JSON fields based on certain pattern or style like UpperCamelCase, lowerCamelCase or Hungarian Notation etc. */
public interface FieldNamingStrategy {

    /**
     * Returns the name used for this field in the JSON.
     */
    public String translateName(Field f);
}
