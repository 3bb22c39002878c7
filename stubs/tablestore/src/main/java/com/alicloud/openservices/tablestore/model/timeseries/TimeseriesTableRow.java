package com.alicloud.openservices.tablestore.model.timeseries;

/** Stand-in for the table store SDK's TimeseriesTableRow: a time series row for a table. */
public class TimeseriesTableRow {

    private final TimeseriesRow timeseriesRow;
    private final String tableName;

    public TimeseriesTableRow(TimeseriesRow timeseriesRow, String tableName) {
        this.timeseriesRow = timeseriesRow;
        this.tableName = tableName;
    }

    public TimeseriesRow getTimeseriesRow() {
        return timeseriesRow;
    }

    public String getTableName() {
        return tableName;
    }
}
