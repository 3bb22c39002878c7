package com.alicloud.openservices.tablestore.model;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Stand-in for the table store SDK's PrimaryKeyValue: the value of a primary key column, or one of
 * the bounds INF_MIN and INF_MAX of a range. Values of one type order naturally; strings and
 * binaries by their unsigned bytes.
 */
public final class PrimaryKeyValue implements Comparable<PrimaryKeyValue>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final PrimaryKeyValue INF_MIN = new PrimaryKeyValue(null, null);
    public static final PrimaryKeyValue INF_MAX = new PrimaryKeyValue(null, null);

    private final PrimaryKeyType type;
    private final Object value;

    private PrimaryKeyValue(PrimaryKeyType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public static PrimaryKeyValue fromString(String value) {
        return new PrimaryKeyValue(PrimaryKeyType.STRING, Objects.requireNonNull(value));
    }

    public static PrimaryKeyValue fromLong(long value) {
        return new PrimaryKeyValue(PrimaryKeyType.INTEGER, value);
    }

    public static PrimaryKeyValue fromBinary(byte[] value) {
        return new PrimaryKeyValue(PrimaryKeyType.BINARY, value.clone());
    }

    /** The type, or null for INF_MIN and INF_MAX. */
    public PrimaryKeyType getType() {
        return type;
    }

    public String asString() {
        return (String) as(PrimaryKeyType.STRING);
    }

    public long asLong() {
        return (Long) as(PrimaryKeyType.INTEGER);
    }

    public byte[] asBinary() {
        return ((byte[]) as(PrimaryKeyType.BINARY)).clone();
    }

    private Object as(PrimaryKeyType wanted) {
        if (type != wanted) {
            throw new IllegalStateException("The type of the primary key value is " + type + ", not " + wanted);
        }
        return value;
    }

    @Override
    public int compareTo(PrimaryKeyValue other) {
        if (this == other) {
            return 0;
        }
        if (this == INF_MIN || other == INF_MAX) {
            return -1;
        }
        if (this == INF_MAX || other == INF_MIN) {
            return 1;
        }
        // This stub orders values of different types by their type's enum order (INTEGER before
        // STRING before BINARY), unlike the SDK, which throws IllegalArgumentException when the
        // types differ.
        if (type != other.type) {
            return type.compareTo(other.type);
        }
        switch (type) {
            case INTEGER:
                return Long.compare((Long) value, (Long) other.value);
            case STRING:
                return Arrays.compareUnsigned(((String) value).getBytes(StandardCharsets.UTF_8),
                        ((String) other.value).getBytes(StandardCharsets.UTF_8));
            default:
                return Arrays.compareUnsigned((byte[]) value, (byte[]) other.value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrimaryKeyValue && compareTo((PrimaryKeyValue) o) == 0;
    }

    @Override
    public int hashCode() {
        return value instanceof byte[] ? Arrays.hashCode((byte[]) value) : Objects.hashCode(value);
    }

    @Override
    public String toString() {
        if (type == null) {
            return this == INF_MIN ? "INF_MIN" : "INF_MAX";
        }
        return value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value);
    }
}
