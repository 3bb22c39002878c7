/*
 * Table sink that accepts only inserts, so a query producing updates or deletes cannot be planned
 * against it. At runtime each row passes through the converter and output format, wrapped as a
 * sink function.
 */
package com.alibaba.ververica.connectors.metaq.sink;

import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;

import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;

/** Table sink of the MetaQ connectors: each inserted row becomes a message. */
public class MetaQDynamicTableSink implements DynamicTableSink {

    private final MetaQOutputFormat outputFormat;
    private final MetaQRowDataConverter converter;

    public MetaQDynamicTableSink(MetaQOutputFormat outputFormat, MetaQRowDataConverter converter) {
        this.outputFormat = outputFormat;
        this.converter = converter;
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
        // requestedMode is ignored; the answer is insert-only whatever the planner asks.
        return ChangelogMode.insertOnly();
    }

    @Override
    public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
        // Each call makes a new MetaQRowDataOutputFormat and sink function, but both wrap the same
        // outputFormat and converter objects.
        return SinkFunctionProvider.of(
                new OutputFormatSinkFunction<>(new MetaQRowDataOutputFormat(outputFormat, converter)));
    }

    @Override
    public DynamicTableSink copy() {
        // The copy shares outputFormat and converter with this sink rather than duplicating them.
        return new MetaQDynamicTableSink(outputFormat, converter);
    }

    @Override
    public String asSummaryString() {
        return "MetaQ";
    }
}
