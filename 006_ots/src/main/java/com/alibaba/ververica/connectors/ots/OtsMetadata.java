/*
 * Declares the four metadata columns a table can expose, each pairing a property key with a Flink
 * type and a converter. A converter reads its key from the metadata's property map, returns a
 * sentinel when the key is absent, and otherwise converts the value's toString form. Numeric
 * columns yield -1 for a missing key and the string column yields null. Every converter is cast to
 * Serializable so it can travel with the job.
 */
package com.alibaba.ververica.connectors.ots;

import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector;

import java.io.Serializable;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.types.DataType;

public enum OtsMetadata {
    TYPE("type", DataTypes.STRING(), createStringConverter("type")),
    TIMESTAMP("timestamp", DataTypes.BIGINT(), createLongConverter("timestamp")),
    EPOCH("epoch", DataTypes.INT(), createIntConverter("epoch")),
    ROW_INDEX("row_index", DataTypes.INT(), createIntConverter("row_index"));

    private final String key;
    private final DataType dataType;
    private final DefaultSourceCollector.MetadataConverter converter;

    OtsMetadata(String key, DataType dataType, DefaultSourceCollector.MetadataConverter converter) {
        this.key = key;
        this.dataType = dataType;
        this.converter = converter;
    }

    public String getKey() {
        return key;
    }

    public DataType getDataType() {
        return dataType;
    }

    public DefaultSourceCollector.MetadataConverter getConverter() {
        return converter;
    }

    /**
     * For key "timestamp", a stored 1700 (any type) becomes "1700" and then 1700L; a missing key
     * gives -1L, and a non-numeric text throws NumberFormatException.
     */
    private static DefaultSourceCollector.MetadataConverter createLongConverter(String key) {
        // The intersection cast with Serializable makes the lambda serializable.
        return ((DefaultSourceCollector.MetadataConverter & Serializable)
                (metadata) -> metadata.getProperties().get(key) == null
                        ? -1L
                        : Long.parseLong(metadata.getProperties().get(key).toString()));
    }

    /**
     * Returns null when the key is absent, otherwise wraps the value's toString in Flink's
     * StringData.
     */
    private static DefaultSourceCollector.MetadataConverter createStringConverter(String key) {
        return (DefaultSourceCollector.MetadataConverter & Serializable)
                (metadata) -> metadata.getProperties().get(key) == null
                        ? null
                        : StringData.fromString(metadata.getProperties().get(key).toString());
    }

    /**
     * For key "epoch", a stored 3 gives 3 and a missing key gives -1; values outside int range or
     * non-numeric text throw NumberFormatException.
     */
    private static DefaultSourceCollector.MetadataConverter createIntConverter(String key) {
        return (DefaultSourceCollector.MetadataConverter & Serializable)
                (metadata) -> metadata.getProperties().get(key) == null
                        ? -1
                        : Integer.parseInt(metadata.getProperties().get(key).toString());
    }
}
