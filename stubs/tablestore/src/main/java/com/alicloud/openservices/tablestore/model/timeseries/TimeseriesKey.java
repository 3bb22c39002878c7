package com.alicloud.openservices.tablestore.model.timeseries;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Stand-in for the table store SDK's TimeseriesKey: what a time series is of. */
public class TimeseriesKey {

    private final String measurementName;
    private final String dataSource;
    private final Map<String, String> tags;

    public TimeseriesKey(String measurementName, String dataSource, Map<String, String> tags) {
        this.measurementName = measurementName;
        this.dataSource = dataSource;
        this.tags = new TreeMap<>(tags);
    }

    public String getMeasurementName() {
        return measurementName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TimeseriesKey)) {
            return false;
        }
        TimeseriesKey other = (TimeseriesKey) o;
        return measurementName.equals(other.measurementName)
                && dataSource.equals(other.dataSource)
                && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(measurementName, dataSource, tags);
    }

    @Override
    public String toString() {
        return measurementName + "@" + dataSource + tags;
    }
}
