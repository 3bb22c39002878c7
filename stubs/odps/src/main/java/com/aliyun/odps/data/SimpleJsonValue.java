package com.aliyun.odps.data;

/** Stand-in for the ODPS SDK's SimpleJsonValue: a JSON value held as its text. */
public class SimpleJsonValue implements JsonValue {

    private final String json;

    public SimpleJsonValue(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json;
    }
}
