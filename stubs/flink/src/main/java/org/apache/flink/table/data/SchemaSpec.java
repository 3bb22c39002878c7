package org.apache.flink.table.data;

import org.apache.flink.api.java.typeutils.runtime.kryo.JavaSerializer;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.utils.TypeConversions;

import com.esotericsoftware.kryo.DefaultSerializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for SchemaSpec, a type that a vendor fork of Apache Flink adds: the columns that a
 * schema-carrying record ({@link SourceRecord}) was read with. Kryo, which copies the records
 * that Flink can't type, writes it with Java serialization: it can't rebuild a row type's fields.
 */
@DefaultSerializer(JavaSerializer.class)
public class SchemaSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ColumnSpec> columns;

    private SchemaSpec(List<ColumnSpec> columns) {
        this.columns = columns;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<ColumnSpec> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public List<String> getColumnNames() {
        return columns.stream().map(ColumnSpec::getName).collect(Collectors.toList());
    }

    public List<DataType> getColumnDataTypes() {
        return columns.stream().map(ColumnSpec::getDataType).collect(Collectors.toList());
    }

    /** A ROW of the columns. */
    public DataType toRowDataType() {
        return DataTypes.ROW(columns.stream()
                .map(column -> DataTypes.FIELD(column.getName(), column.getDataType()))
                .toArray(DataTypes.Field[]::new));
    }

    @Override
    public String toString() {
        return columns.toString();
    }

    /** Builds a schema from columns, row types and other schemas, in the order they are added. */
    public static class Builder {

        private final List<ColumnSpec> columns = new ArrayList<>();

        public Builder column(String name, DataType dataType) {
            columns.add(new ColumnSpec(name, dataType));
            return this;
        }

        public Builder fromRowType(RowType rowType) {
            rowType.getFields().forEach(field ->
                    column(field.getName(), TypeConversions.fromLogicalToDataType(field.getType())));
            return this;
        }

        public Builder fromSchema(SchemaSpec schema) {
            columns.addAll(schema.getColumns());
            return this;
        }

        public SchemaSpec build() {
            return new SchemaSpec(new ArrayList<>(columns));
        }
    }
}
