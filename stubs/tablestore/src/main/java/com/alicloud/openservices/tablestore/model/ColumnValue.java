package com.alicloud.openservices.tablestore.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/** Stand-in for the table store SDK's ColumnValue: the value of an attribute column. */
public final class ColumnValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object value;

    /**
     * A null value is refused, and the stored Java class alone gives the type: unlike the SDK's
     * ColumnValue, this one has no getType().
     */
    private ColumnValue(Object value) {
        this.value = Objects.requireNonNull(value);
    }

    public static ColumnValue fromString(String value) {
        return new ColumnValue(value);
    }

    public static ColumnValue fromLong(long value) {
        return new ColumnValue(value);
    }

    public static ColumnValue fromDouble(double value) {
        return new ColumnValue(value);
    }

    public static ColumnValue fromBoolean(boolean value) {
        return new ColumnValue(value);
    }

    public static ColumnValue fromBinary(byte[] value) {
        return new ColumnValue(value.clone());
    }

    public String asString() {
        return as(String.class);
    }

    public long asLong() {
        return as(Long.class);
    }

    public double asDouble() {
        return as(Double.class);
    }

    public boolean asBoolean() {
        return as(Boolean.class);
    }

    public byte[] asBinary() {
        return as(byte[].class).clone();
    }

    private <T> T as(Class<T> type) {
        if (!type.isInstance(value)) {
            throw new IllegalStateException("The column value " + this + " is not a " + type.getSimpleName());
        }
        return type.cast(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnValue && Objects.deepEquals(value, ((ColumnValue) o).value);
    }

    @Override
    public int hashCode() {
        return value instanceof byte[] ? Arrays.hashCode((byte[]) value) : value.hashCode();
    }

    @Override
    public String toString() {
        return value instanceof byte[] ? Arrays.toString((byte[]) value) : value.toString();
    }
}
