package com.alibaba.ververica.connectors.common.source.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message read from a source, with its properties.
 *
 * @param <T> the type of the payload
 */
public class RawMessage<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> properties = new HashMap<>();

    public Map<String, Object> getProperties() {
        return properties;
    }
}
