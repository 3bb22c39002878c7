package com.alibaba.ververica.connectors.common.sink.converter;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.configuration.Configuration;

import java.io.IOException;
import java.io.Serializable;

/**
 * Turns a record of a sink into what the sink's client writes.
 *
 * @param <IN> the type of the record
 * @param <OUT> the type written
 */
public interface RecordConverter<IN, OUT> extends Serializable {

    void open(RuntimeContext context, Configuration configuration);

    OUT convert(IN record) throws IOException;

    void close() throws IOException;
}
