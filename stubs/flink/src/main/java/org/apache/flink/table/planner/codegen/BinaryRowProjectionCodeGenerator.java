package org.apache.flink.table.planner.codegen;

import org.apache.flink.table.api.TableConfig;
import org.apache.flink.table.runtime.generated.GeneratedProjection;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;

/**
 * Stand-in for {@code ProjectionCodeGenerator.toBinaryRow}, a member that a vendor fork of Apache
 * Flink adds to Apache's {@link ProjectionCodeGenerator}. It does the work with Apache's {@link
 * ProjectionCodeGenerator#generateProjection}, whose default output class is a binary row.
 */
public final class BinaryRowProjectionCodeGenerator {

    private BinaryRowProjectionCodeGenerator() {}

    /** Generates the projection in the thread's context class loader. */
    public static GeneratedProjection toBinaryRow(
            TableConfig config, LogicalType[] inputType, int[] mapping) {
        return toBinaryRow(
                config, Thread.currentThread().getContextClassLoader(), inputType, mapping);
    }

    /** Generates a projection that copies the input fields at mapping's indexes into a binary row. */
    public static GeneratedProjection toBinaryRow(
            TableConfig config, ClassLoader classLoader, LogicalType[] inputType, int[] mapping) {
        RowType inputRowType = RowType.of(inputType);
        LogicalType[] outputType = new LogicalType[mapping.length];
        for (int i = 0; i < mapping.length; i++) {
            outputType[i] = inputRowType.getTypeAt(mapping[i]);
        }
        return ProjectionCodeGenerator.generateProjection(
                new CodeGeneratorContext(config, classLoader),
                "ToBinaryRowProjection",
                inputRowType,
                RowType.of(outputType),
                mapping);
    }
}
