package com.alicloud.openservices.tablestore.timeserieswriter;

import com.alicloud.openservices.tablestore.model.timeseries.TimeseriesTableRow;

import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the table store SDK's TimeseriesWriterResult: the status of each written row. */
public class TimeseriesWriterResult {

    private final List<TimeseriesRowChangeStatus> statuses;

    public TimeseriesWriterResult(List<TimeseriesRowChangeStatus> statuses) {
        this.statuses = statuses;
    }

    public boolean isAllSucceed() {
        return getFailedRows().isEmpty();
    }

    public List<TimeseriesRowChangeStatus> getSucceedRows() {
        return statuses.stream().filter(s -> s.getException() == null).collect(Collectors.toList());
    }

    public List<TimeseriesRowChangeStatus> getFailedRows() {
        return statuses.stream().filter(s -> s.getException() != null).collect(Collectors.toList());
    }

    /** A row and, when it failed, why. */
    public static class TimeseriesRowChangeStatus {

        private final TimeseriesTableRow timeseriesTableRow;
        private final Exception exception;

        public TimeseriesRowChangeStatus(TimeseriesTableRow timeseriesTableRow, Exception exception) {
            this.timeseriesTableRow = timeseriesTableRow;
            this.exception = exception;
        }

        public TimeseriesTableRow getTimeseriesTableRow() {
            return timeseriesTableRow;
        }

        /** The failure, or null when the row was written. */
        public Exception getException() {
            return exception;
        }
    }
}
