/*
 * Runs an OutputFormat as a streaming sink: a rich format gets the runtime context first, then
 * each subtask configures and opens it, writes every record through it, and closes it.
 */
package com.alibaba.ververica.connectors.common.sink;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;

import java.io.IOException;

/**
 * A sink that writes each record through an {@link OutputFormat}, opened once per subtask.
 *
 * @param <T> the type of the records
 */
public class OutputFormatSinkFunction<T> extends RichSinkFunction<T> {

    private static final long serialVersionUID = 1L;

    private final OutputFormat<T> outputFormat;

    public OutputFormatSinkFunction(OutputFormat<T> outputFormat) {
        this.outputFormat = outputFormat;
    }

    public OutputFormat<T> getOutputFormat() {
        return outputFormat;
    }

    /**
     * A rich format may read the context in configure or open, so it is handed over before open
     * runs.
     */
    @Override
    public void setRuntimeContext(RuntimeContext context) {
        super.setRuntimeContext(context);
        if (outputFormat instanceof RichOutputFormat) {
            ((RichOutputFormat<T>) outputFormat).setRuntimeContext(context);
        }
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        // OutputFormat expects configure before open.
        outputFormat.configure(parameters);
        // The format learns its place in the job; subtask 2 of 4 opens it with (2, 4).
        outputFormat.open(
                getRuntimeContext().getTaskInfo().getIndexOfThisSubtask(),
                getRuntimeContext().getTaskInfo().getNumberOfParallelSubtasks());
    }

    @Override
    public void invoke(T value, Context context) throws IOException {
        outputFormat.writeRecord(value);
    }

    @Override
    public void close() throws IOException {
        outputFormat.close();
    }
}
