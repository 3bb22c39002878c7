/*
 * Builds a MetaQ table sink from a table's options. Flink's factory helper validates the options
 * first. Topic, producer group, unit, retry and sleep settings then go into an output format, and
 * tag, key, delimiter and encoding settings go into a row converter. The sink pairs the two.
 * Subclasses supply only getMQProperties, which receives the raw option map as
 * DescriptorProperties and decides the client properties for their way of reaching the broker.
 */
package com.alibaba.ververica.connectors.metaq;

import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.metaq.sink.MetaQDynamicTableSink;
import com.alibaba.ververica.connectors.metaq.sink.MetaQOutputFormat;
import com.alibaba.ververica.connectors.metaq.sink.MetaQRowDataConverter;

import java.util.Properties;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.logical.RowType;

/** Creates the sinks of the MetaQ connectors, which differ in how they reach the broker. */
public abstract class AbstractDynamicTableSinkFactory implements DynamicTableSinkFactory {

    /** The client properties for the table's options, or null for the client's own settings. */
    public abstract Properties getMQProperties(DescriptorProperties properties);

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        // The normalized context, not the original one, feeds both the helper and the raw option
        // map below.
        Context normalized = ContextUtil.normalizeContext(this, context);
        FactoryUtil.TableFactoryHelper helper = FactoryUtil.createTableFactoryHelper(this, normalized);
        // validate() rejects unsupported options and missing required ones, so a bad DDL fails
        // here rather than once the job runs.
        helper.validate();
        ReadableConfig options = helper.getOptions();
        // The subclass hook gets the whole option map, including keys that none of the typed
        // options below read.
        DescriptorProperties properties = new DescriptorProperties();
        properties.putProperties(normalized.getCatalogTable().getOptions());
        // Options left out of the DDL take their declared defaults; getMQProperties may return
        // null, meaning the client's own settings.
        MetaQOutputFormat outputFormat =
                new MetaQOutputFormat.Builder()
                        .setTopicName(options.get(MetaQOptions.MetaQBase.TOPIC_NAME))
                        .setProducerGroup(options.get(MetaQOptions.MetaQBase.PRODUCER_GROUP))
                        .setUnitName(options.get(MetaQOptions.MetaQBase.OPTIONAL_UNIT_NAME))
                        .setRetryTimes(options.get(MetaQOptions.MetaQBase.OPTIONAL_WRITE_RETRY_TIMES))
                        .setSleepTime(options.get(MetaQOptions.MetaQBase.OPTIONAL_WRITE_SLEEP_TIME_MS))
                        .setMqProperties(getMQProperties(properties))
                        .build();
        // The physical row type decides the converter's field getters and the column lookups for
        // the tag and keys, so an unknown tag or key column fails while the sink is created.
        MetaQRowDataConverter converter =
                new MetaQRowDataConverter(
                        (RowType) context.getPhysicalRowDataType().getLogicalType(),
                        options.get(MetaQOptions.MetaQBase.OPTIONAL_TAG),
                        options.get(MetaQOptions.MetaQBase.OPTIONAL_WRITE_IS_DYNAMIC_TAG),
                        options.get(MetaQOptions.MetaQBase.OPTIONAL_WRITE_DYNAMIC_TAG_COLUMN),
                        options.get(MetaQOptions.MetaQBase.OPTIONAL_WRITE_DYNAMIC_TAG_COLUMN_WRITE_INCLUDED),
                        options.get(MetaQOptions.MetaQBase.OPTIONAL_WRITE_KEY_COLUMNS),
                        options.get(MetaQOptions.MetaQBase.OPTIONAL_WRITE_KEYS_TO_BODY),
                        options.get(MetaQOptions.MetaQBase.FIELD_DELIMITER),
                        options.get(MetaQOptions.MetaQBase.ENCODING));
        // Both objects are handed over unopened; the sink wraps them into a sink function only
        // when the planner asks for its runtime provider.
        return new MetaQDynamicTableSink(outputFormat, converter);
    }
}
