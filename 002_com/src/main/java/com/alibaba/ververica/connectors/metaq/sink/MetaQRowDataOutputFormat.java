package com.alibaba.ververica.connectors.metaq.sink;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.ververica.connectors.common.sink.converter.RecordConverter;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;

/**
 * Metaq message output format for {@link RowData} elements. This output format converts each input row into a list of Metaq messages and sends it
 * to {@link MetaQOutputFormat}
 */
public class MetaQRowDataOutputFormat extends RichOutputFormat<RowData> {

	private final MetaQOutputFormat outputFormat;
	private final RecordConverter<RowData, List<MessageExt>> converter;
	/**
	 * Held from configure until open hands it to the converter.
	 */
	private transient Configuration configuration;

	public MetaQRowDataOutputFormat(
			MetaQOutputFormat outputFormat,
			RecordConverter<RowData, List<MessageExt>> converter) {
		this.outputFormat = outputFormat;
		this.converter = converter;
	}

	@Override
	public void setRuntimeContext(RuntimeContext runtimeContext) {
		super.setRuntimeContext(runtimeContext);
		// The wrapped format registers its metrics through getRuntimeContext in open, so it needs
		// the same context.
		outputFormat.setRuntimeContext(runtimeContext);
	}

	@Override
	public void configure(Configuration configuration) {
		this.outputFormat.configure(configuration);
		this.configuration = configuration;
	}

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
		// The converter is opened before the producer is obtained.
		this.converter.open(getRuntimeContext(), configuration);
		this.outputFormat.open(taskNumber, numTasks);
	}

	/**
	 * This is the method that converts and writes a row object to Metaq.
	 *
	 * @param rowData to write to the messages
	 * @throws IOException
	 */
	@Override
	public void writeRecord(RowData rowData) throws IOException {
		List<MessageExt> messageExtList = this.converter.convert(rowData);
		// Sends the messages to the MetaQ brokers
		if (CollectionUtils.isNotEmpty(messageExtList)) {
			this.outputFormat.writeRecord(messageExtList);
		}
	}

	@Override
	public void close() throws IOException {
		// The converter is closed before the wrapped format's producer is released.
		this.converter.close();
		this.outputFormat.close();
	}
}
