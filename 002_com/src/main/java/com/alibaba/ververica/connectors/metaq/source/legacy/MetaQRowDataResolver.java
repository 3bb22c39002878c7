/*
 * Lets the legacy source turn message batches into rows with the same MetaQRowDeserializer as the
 * new source, built from the same schema, options and metadata converters. parse hands each batch
 * to it, and the produced type is the deserializer's own. open and close have no work to do.
 */
package com.alibaba.ververica.connectors.metaq.source.legacy;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector.MetadataConverter;
import com.alibaba.ververica.connectors.metaq.source.reader.deserializer.MetaQRowDeserializer;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.util.Collector;

/** Turns the message batches of the legacy source into rows, as the new source's deserializer does. */
public class MetaQRowDataResolver implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MetaQRowDeserializer deserializer;

    public MetaQRowDataResolver(
            TableSchema schema,
            Map<String, String> properties,
            boolean hasMetadata,
            MetadataConverter[] metadataConverters) {
        this.deserializer = new MetaQRowDeserializer(schema, properties, hasMetadata, metadataConverters);
    }

    /**
     * The deserializer needs nothing from the function context.
     */
    public void open(FunctionContext context) {}

    public void parse(List<MessageExt> messages, Collector<RowData> out) {
        try {
            deserializer.deserialize(messages, out);
        } catch (IOException e) {
            // parse declares no checked exception, so the I/O failure is rethrown unchecked with
            // its cause kept.
            throw new UncheckedIOException(e);
        }
    }

    public TypeInformation<RowData> getProducedType() {
        return deserializer.getProducedType();
    }

    public void close() {}
}
