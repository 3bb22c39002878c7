package com.alicloud.openservices.tablestore;

import com.alicloud.openservices.tablestore.model.timeseries.TimeseriesTableRow;
import com.alicloud.openservices.tablestore.timeserieswriter.TimeseriesWriterResult;

import java.util.List;
import java.util.concurrent.Future;

/** Stand-in for the table store SDK's TableStoreTimeseriesWriter: writes time series rows. */
public interface TableStoreTimeseriesWriter {

    /** Writes the rows, which the writer copies, and tells each row's outcome through the future. */
    Future<TimeseriesWriterResult> addTimeseriesRowChangeWithFuture(List<TimeseriesTableRow> rows);

    /** Waits until every row added has been written or has failed. */
    void flush();

    void close();
}
