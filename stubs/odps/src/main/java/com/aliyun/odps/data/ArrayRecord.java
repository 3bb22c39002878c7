package com.aliyun.odps.data;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Stand-in for the ODPS SDK's ArrayRecord: a row of named column values. */
public class ArrayRecord {

    private final List<String> columnNames;
    private final Object[] values;

    public ArrayRecord(String... columnNames) {
        this.columnNames = Arrays.asList(columnNames);
        this.values = new Object[columnNames.length];
    }

    public void set(String columnName, Object value) {
        values[index(columnName)] = value;
    }

    public Object get(String columnName) {
        return values[index(columnName)];
    }

    public String getString(String columnName) {
        return (String) get(columnName);
    }

    public JsonValue getJsonValue(String columnName) {
        return (JsonValue) get(columnName);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getArray(String columnName) {
        return (List<T>) get(columnName);
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(String columnName) {
        return (Map<K, V>) get(columnName);
    }

    public Struct getStruct(String columnName) {
        return (Struct) get(columnName);
    }

    private int index(String columnName) {
        // Names match exactly here, whereas the SDK's ArrayRecord finds a column without regard to
        // case.
        int index = columnNames.indexOf(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("No such column: " + columnName);
        }
        return index;
    }
}
