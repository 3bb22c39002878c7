package com.alicloud.openservices.tablestore.model.timeseries;

import com.alicloud.openservices.tablestore.model.ColumnValue;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the table store SDK's TimeseriesRow: the fields of a time series at a time. */
public class TimeseriesRow {

    private final TimeseriesKey timeseriesKey;
    private final long timeInUs;
    private final Map<String, ColumnValue> fields = new TreeMap<>();

    public TimeseriesRow(TimeseriesKey timeseriesKey, long timeInUs) {
        this.timeseriesKey = timeseriesKey;
        this.timeInUs = timeInUs;
    }

    public void addField(String name, ColumnValue value) {
        fields.put(name, value);
    }

    public TimeseriesKey getTimeseriesKey() {
        return timeseriesKey;
    }

    public long getTimeInUs() {
        return timeInUs;
    }

    public Map<String, ColumnValue> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return timeseriesKey + " " + timeInUs + " " + fields;
    }
}
