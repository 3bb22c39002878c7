/*
 * Builds binary-row projections by calling the planner's
 * BinaryRowProjectionCodeGenerator.toBinaryRow directly. The class-loader overload is inherited
 * and forwards here, so its loader argument is dropped.
 */
package com.alibaba.ververica.connectors.planner;

import org.apache.flink.table.api.TableConfig;
import org.apache.flink.table.planner.codegen.BinaryRowProjectionCodeGenerator;
import org.apache.flink.table.planner.codegen.ProjectionCodeGenerator;
import org.apache.flink.table.runtime.generated.GeneratedProjection;
import org.apache.flink.table.types.logical.LogicalType;

/**
 * Delegates to the planner's {@link ProjectionCodeGenerator}.
 *
 * @see CodeGenerator
 */
public class CodeGeneratorImpl implements CodeGenerator {
    /**
     * Overriding this overload ends the mutual forwarding between the two default methods in
     * CodeGenerator.
     */
    @Override
    public GeneratedProjection projectionCodeGeneratorToBinaryRow(
            TableConfig config, LogicalType[] inputType, int[] mapping) {
        return BinaryRowProjectionCodeGenerator.toBinaryRow(config, inputType, mapping);
    }
}
