/*
 * The constructor divides the schema into the physical columns, which the shared
 * DefaultSourceCollector parses from the body, and the physical plus metadata columns, which make
 * up the produced row type. Options are looked up by lower-cased key and fall back to the option
 * defaults. deserialize wraps each message as a BytesMessage holding the body. With metadata
 * requested, it also carries the message attributes as named properties, and the collector uses
 * them together with the given converters. The produced type is fixed at construction.
 */
package com.alibaba.ververica.connectors.metaq.source.reader.deserializer;

import com.alibaba.rocketmq.common.message.MessageConst;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.ververica.connectors.common.source.message.BytesMessage;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector.MetadataConverter;
import com.alibaba.ververica.connectors.metaq.MetaQOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.table.api.TableColumn;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.util.Collector;

/**
 * Reads the rows of MetaQ messages: the body as text rows of the table's physical columns, in the
 * format the table's options give, followed by the requested metadata of the message.
 */
public class MetaQRowDeserializer implements MetaQRecordDeserializationSchema<RowData> {

    private static final long serialVersionUID = 1L;
    /**
     * Static and shared by all instances; used only to write property maps as JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final boolean hasMetadata;
    private final DefaultSourceCollector collector;
    private final TypeInformation<RowData> producedType;

    /** The properties are the table's options with their keys in lower case. */
    public MetaQRowDeserializer(
            TableSchema schema,
            Map<String, String> properties,
            boolean hasMetadata,
            MetadataConverter[] metadataConverters) {
        this.hasMetadata = hasMetadata;
        // Only physical columns are parsed from the message body.
        List<TableColumn> physical =
                schema.getTableColumns().stream().filter(TableColumn::isPhysical).collect(Collectors.toList());
        // Computed columns are left out; the physical and metadata columns keep their order in the
        // schema.
        List<TableColumn> produced =
                schema.getTableColumns().stream()
                        .filter(c -> c.isPhysical() || c instanceof TableColumn.MetadataColumn)
                        .collect(Collectors.toList());
        this.collector =
                new DefaultSourceCollector(
                        rowType(physical),
                        option(properties, MetaQOptions.MetaQBase.LINE_DELIMITER),
                        option(properties, MetaQOptions.MetaQBase.FIELD_DELIMITER),
                        option(properties, MetaQOptions.MetaQBase.ENCODING),
                        option(properties, MetaQOptions.MetaQBase.LENGTH_CHECK),
                        Boolean.parseBoolean(
                                properties.getOrDefault(
                                        MetaQOptions.MetaQBase.COLUMN_ERROR_DEBUG.key().toLowerCase(), "true")),
                        metadataConverters);
        this.producedType = InternalTypeInfo.of(rowType(produced));
    }

    private static RowType rowType(List<TableColumn> columns) {
        // Types and names are taken from the same list, so they stay aligned by index.
        return RowType.of(
                columns.stream().map(c -> c.getType().getLogicalType()).toArray(LogicalType[]::new),
                columns.stream().map(TableColumn::getName).toArray(String[]::new));
    }

    private static String option(Map<String, String> properties, ConfigOption<String> option) {
        // The key is lower-cased to match the lower-cased keys of the map; a missing key yields
        // the option's default.
        return properties.getOrDefault(option.key().toLowerCase(), option.defaultValue());
    }

    @Override
    public void deserialize(List<MessageExt> messages, Collector<RowData> out) throws IOException {
        for (MessageExt message : messages) {
            // Messages are handed on in list order, and the rows produced go straight to out.
            collector.collect(toBytesMessage(message), out);
        }
    }

    private BytesMessage toBytesMessage(MessageExt messageExt) throws IOException {
        BytesMessage message = new BytesMessage();
        message.setPayload(messageExt.getBody());
        // Without metadata, only the body is set.
        if (hasMetadata) {
            message.setProperty("__topic__", messageExt.getTopic());
            message.setProperty("__store_timestamp__", messageExt.getStoreTimestamp());
            message.setProperty("__born_timestamp__", messageExt.getBornTimestamp());
            message.setProperty("__queue_id__", messageExt.getQueueId());
            message.setProperty("__queue_offset__", messageExt.getQueueOffset());
            message.setProperty("__msg_id__", messageExt.getMsgId());
            message.setProperty("__keys__", messageExt.getKeys());
            message.setProperty("__tags__", messageExt.getTags());
            // Copied so that the removal below leaves the message's own property map untouched.
            Map<String, String> userProperties = new HashMap<>(messageExt.getProperties());
            // Drops the keys listed in MessageConst.STRING_HASH_SET, so only the remaining
            // properties are exposed.
            userProperties.keySet().removeAll(MessageConst.STRING_HASH_SET);
            // Written as one JSON object of strings, such as {"k":"v"}; a serialization failure
            // surfaces as the declared IOException.
            message.setProperty("__properties__", MAPPER.writeValueAsString(userProperties));
        }
        return message;
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return producedType;
    }
}
