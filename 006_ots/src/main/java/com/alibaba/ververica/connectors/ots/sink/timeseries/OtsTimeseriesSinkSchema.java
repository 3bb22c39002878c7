/*
 * Works out which columns of a Flink sink row play the time series roles: a VARCHAR measurement
 * name, a VARCHAR data source, tags, a BIGINT timestamp, and the remaining field columns.
 * resolveTimeseriesSchema picks where that mapping comes from: a JSON option naming each column's
 * role, or the order of the primary key. Both paths run the same type checks through
 * checkTimeseriesColumn and resolveTagsColumn. Every column that holds none of these roles becomes
 * a field column through getFieldColumnList. The result holds the resolved names and lists in
 * final fields and hands them out unchanged through its getters.
 */
package com.alibaba.ververica.connectors.ots.sink.timeseries;

import com.alibaba.ververica.connectors.common.exception.ErrorUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.JsonProcessingException;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RowType;

/** Resolve the time series sinking schema, including resolving and checking columns. */
public class OtsTimeseriesSinkSchema implements Serializable {

    // The logical type of all these columns must be VARCHAR
    public static final String MEASUREMENT_COLUMN = "_m_name";
    public static final String DATASOURCE_COLUMN = "_data_source";
    public static final String TAG_COLUMN = "_tags"; //can be MAP<STRING, STRING> or STRING

    // The logical type of this column must be BIGINT
    public static final String TIMESTAMP_COLUMN = "_time";

    // The name of the attribute columns
    private final String measurementColumn;
    private final String datasourceColumn;
    /**
     * Either a single MAP<VARCHAR, VARCHAR> field or one VARCHAR field per tag, each paired with
     * its logical type; may be empty when the JSON option names no tag column.
     */
    private final List<RowType.RowField> tagColumns;
    private final String timestampColumn;
    /**
     * Names of every row column not taken by one of the roles, kept in row order.
     */
    private final List<String> fieldColumns;

    /**
     * Stores the lists by reference without copying them, so the getters return the very lists the
     * caller passed in.
     */
    public OtsTimeseriesSinkSchema(
            String timestampColumn,
            String measurementColumn,
            String datasourceColumn,
            List<RowType.RowField> tagColumns,
            List<String> fieldColumns) {
        this.timestampColumn = timestampColumn;
        this.measurementColumn = measurementColumn;
        this.datasourceColumn = datasourceColumn;
        this.tagColumns = tagColumns;
        this.fieldColumns = fieldColumns;
    }

    public String getMeasurementColumn() {
        return measurementColumn;
    }

    public String getDatasourceColumn() {
        return datasourceColumn;
    }

    public List<RowType.RowField> getTagColumns() {
        return tagColumns;
    }

    public String getTimestampColumn() {
        return timestampColumn;
    }

    public List<String> getFieldColumns() {
        return fieldColumns;
    }

    /**
     * The JSON option wins whenever it is non-null, even if a usable primary key also exists.
     * Otherwise the primary key needs at least four columns: measurement, data source, at least
     * one tag and the timestamp. With neither, the error goes through ErrorUtils, and the trailing
     * return null is reached only if that call returns.
     */
    public static OtsTimeseriesSinkSchema resolveTimeseriesSchema(
            List<String> pkColumns, RowType rowType, String schema) {

        if (schema != null) {
            return resolveSchemaByOption(rowType, schema);
        } else if (pkColumns.size() >= 4) {
            return resolveSchemaByPrimaryKey(rowType, pkColumns);
        }

        ErrorUtils.throwException(
                String.format(
                        "No valid time schema was specified, timeseriesSchema: %s, primary key: %s",
                        schema, pkColumns));
        return null;
    }

    // Primary key layout: measurement, datasource, tag columns..., timestamp
    public static OtsTimeseriesSinkSchema resolveSchemaByPrimaryKey(RowType rowType, List<String> pkColumns) {
        // Resolve the basic required columns
        String measurementColumn = pkColumns.get(0);
        String datasourceColumn = pkColumns.get(1);
        // Every key between the second and the last is a tag, copied into a new list: for keys [m,
        // ds, host, region, t] the tags are [host, region], and with exactly four keys there is
        // one tag.
        List<String> tagColumnsName = new ArrayList<>(pkColumns.subList(2, pkColumns.size() - 1));
        // Tags are resolved before the measurement, data source and timestamp checks, so a bad tag
        // column is reported first.
        List<RowType.RowField> tagColumns = resolveTagsColumn(rowType, tagColumnsName);
        String timestampColumn = pkColumns.get(pkColumns.size() - 1);
        checkTimeseriesColumn(rowType, measurementColumn, MEASUREMENT_COLUMN, LogicalTypeRoot.VARCHAR);
        checkTimeseriesColumn(rowType, datasourceColumn, DATASOURCE_COLUMN, LogicalTypeRoot.VARCHAR);
        checkTimeseriesColumn(rowType, timestampColumn, TIMESTAMP_COLUMN, LogicalTypeRoot.BIGINT);
        // Resolve field column
        List<String> fieldColumns = getFieldColumnList(rowType, timestampColumn, measurementColumn, datasourceColumn, tagColumnsName);

        return new OtsTimeseriesSinkSchema(
                timestampColumn,
                measurementColumn,
                datasourceColumn,
                tagColumns,
                fieldColumns);
    }

    /**
     * Expects a JSON object whose keys are column names and whose values are role strings, e.g.
     * {"name":"_m_name","src":"_data_source","host":"_tags","ts":"_time"}. The role is the value,
     * so several columns can share the _tags role, while each of the other three roles may appear
     * only once.
     */
    @VisibleForTesting
    public static OtsTimeseriesSinkSchema resolveSchemaByOption(RowType rowType, String schema) {
        // Resolve required columns from schema map
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> schemaMap = new HashMap<>();
        try {
            // JSON that cannot be parsed is reported through ErrorUtils together with the parser's
            // message.
            schemaMap = mapper.readValue(schema, Map.class);
        } catch (JsonProcessingException e) {
            ErrorUtils.throwException(String.format("Invalid map format in timeseriesSchema, exception: %s", e.getMessage()));
        }

        String measurementColumn = "";
        String datasourceColumn = "";
        List<String> tagColumnsName = new ArrayList<>();
        String timestampColumn = "";
        boolean hasTimestamp = false;
        boolean hasDatasource = false;
        boolean hasMeasurementName = false;

        // Each column is type-checked as soon as its role is recognised, so a wrong type surfaces
        // before a missing role is noticed; a value that matches no role constant is reported as
        // unresolved.
        for (Map.Entry<String, String> entry : schemaMap.entrySet()) {
            switch (entry.getValue()) {
                case MEASUREMENT_COLUMN:
                    if (hasMeasurementName) {
                        ErrorUtils.throwException(String.format("duplicated %s in timeseriesSchema", MEASUREMENT_COLUMN));
                        break;
                    }
                    hasMeasurementName = true;
                    measurementColumn = entry.getKey();
                    checkTimeseriesColumn(rowType, measurementColumn, MEASUREMENT_COLUMN, LogicalTypeRoot.VARCHAR);
                    break;
                case DATASOURCE_COLUMN:
                    if (hasDatasource) {
                        ErrorUtils.throwException(String.format("duplicated %s in timeseriesSchema", DATASOURCE_COLUMN));
                        break;
                    }
                    hasDatasource = true;
                    datasourceColumn = entry.getKey();
                    checkTimeseriesColumn(rowType, datasourceColumn, DATASOURCE_COLUMN, LogicalTypeRoot.VARCHAR);
                    break;
                case TAG_COLUMN:
                    // Tag names are only collected here and checked together later, because
                    // whether a single tag may be a map depends on how many tags there are; their
                    // order follows the map's iteration order.
                    tagColumnsName.add(entry.getKey());
                    break;
                case TIMESTAMP_COLUMN:
                    if (hasTimestamp) {
                        ErrorUtils.throwException(String.format("duplicated %s in timeseriesSchema", TIMESTAMP_COLUMN));
                        break;
                    }
                    hasTimestamp = true;
                    timestampColumn = entry.getKey();
                    checkTimeseriesColumn(rowType, timestampColumn, TIMESTAMP_COLUMN, LogicalTypeRoot.BIGINT);
                    break;
                default:
                    ErrorUtils.throwException(
                            String.format(
                                    "Unresolved type in timeseriesSchema: %s", entry.getValue()));
            }
        }

        // Measurement and data source must be present, but unlike the primary key path no tag
        // column is required, so an option without a _tags entry gives an empty tag list.
        if (!hasMeasurementName) {
            ErrorUtils.throwException(String.format("no %s in timeseriesSchema", MEASUREMENT_COLUMN));
        }
        if (!hasDatasource) {
            ErrorUtils.throwException(String.format("no %s in timeseriesSchema", DATASOURCE_COLUMN));
        }
        // Tags are resolved before the timestamp's presence is checked, so a tag error is reported
        // ahead of a missing _time.
        List<RowType.RowField> tagColumns = resolveTagsColumn(rowType, tagColumnsName);
        if (!hasTimestamp) {
            ErrorUtils.throwException(String.format("no %s in timeseriesSchema", TIMESTAMP_COLUMN));
        }
        // Resolve field column
        List<String> fieldColumns = getFieldColumnList(rowType, timestampColumn, measurementColumn, datasourceColumn, tagColumnsName);
        return new OtsTimeseriesSinkSchema(
                timestampColumn,
                measurementColumn,
                datasourceColumn,
                tagColumns,
                fieldColumns);
    }

    /**
     * Returns a one-element list holding the map column when exactly one tag name is given and
     * that column is MAP<VARCHAR, VARCHAR>; a single map with any other key or value type is
     * rejected. A single non-map tag, or several tags, fall through to the loop, where each must
     * be a VARCHAR column. An empty name list gives an empty result.
     */
    private static List<RowType.RowField> resolveTagsColumn(RowType rowType, List<String> tagColumnsName){
        List<RowType.RowField> tagColumns = new ArrayList<>();

        if (tagColumnsName.size() == 1) {
            // Existence is checked here because the map test below reads the column's type
            // directly by index.
            if (rowType.getFieldIndex(tagColumnsName.get(0)) == -1) {
                ErrorUtils.throwException(String.format("%s column does not exist in timeseries sink table schema", tagColumnsName.get(0)));
            }
            LogicalType tagColType = rowType.getTypeAt(rowType.getFieldIndex(tagColumnsName.get(0)));
            if (tagColType.getTypeRoot().equals(LogicalTypeRoot.MAP)) {
                if (((MapType) tagColType).getKeyType().getTypeRoot().equals(LogicalTypeRoot.VARCHAR) && ((MapType)tagColType).getValueType().getTypeRoot().equals(LogicalTypeRoot.VARCHAR)) {
                    tagColumns.add(0, new RowType.RowField(tagColumnsName.get(0), tagColType));
                    return tagColumns;
                } else {
                    ErrorUtils.throwException(String.format("The map type for the %s column must be MAP<STRING, STRING> in timeseries sink table schema", TAG_COLUMN));
                }
            }
        }

        for (String column : tagColumnsName) {
            checkTimeseriesColumn(rowType, column, TAG_COLUMN, LogicalTypeRoot.VARCHAR);
            tagColumns.add(new RowType.RowField(column, rowType.getTypeAt(rowType.getFieldIndex(column))));
        }
        return tagColumns;
    }

    /**
     * Reports an error when the column is absent or its type root differs from targetType. The
     * messages name the role (metricName), not the column, so a STRING timestamp column is
     * reported as "_time must be BIGINT".
     */
    private static void checkTimeseriesColumn(
            RowType rowType,
            String column,
            String metricName,
            LogicalTypeRoot targetType) {
        if (rowType.getFieldIndex(column) == -1) {
            ErrorUtils.throwException(
                    String.format(
                            "%s column does not exist in timeseries sink table schema",
                            metricName));
        } else {
            LogicalTypeRoot type =
                    rowType.getTypeAt(rowType.getFieldIndex(column)).getTypeRoot();
            if (!type.equals(targetType)) {
                ErrorUtils.throwException(String.format("%s must be %s in timeseries sink table schema", metricName, targetType));
            }
        }
    }

    /**
     * Removes each role column by name from the row's field names and keeps the rest in row order:
     * fields [m, ds, host, ts, cpu, mem] with tag [host] give [cpu, mem]. A name not in the list
     * leaves the list unchanged.
     */
    private static List<String> getFieldColumnList(RowType rowType, String timestampColumn, String measurementColumn, String datasourceColumn, List<String> tagColumns) {
        List<String> columnList = rowType.getFieldNames();
        columnList.remove(timestampColumn);
        columnList.remove(measurementColumn);
        columnList.remove(datasourceColumn);
        for (String tagColumn : tagColumns) {
            columnList.remove(tagColumn);
        }
        return columnList;
    }
}
