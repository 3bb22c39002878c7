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

    private T payload;

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
