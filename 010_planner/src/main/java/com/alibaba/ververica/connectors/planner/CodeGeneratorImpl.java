/*
 * Implements CodeGenerator by delegating binary-row projection code generation to the Flink table
 * planner's BinaryRowProjectionCodeGenerator.
 */
package com.alibaba.ververica.connectors.planner;

import org.apache.flink.table.api.TableConfig;
import org.apache.flink.table.planner.codegen.BinaryRowProjectionCodeGenerator;
import org.apache.flink.table.runtime.generated.GeneratedProjection;
import org.apache.flink.table.types.logical.LogicalType;

/** Implementation of {@link CodeGenerator} with flink-table-planner. */
public class CodeGeneratorImpl implements CodeGenerator {
    @Override
    public GeneratedProjection projectionCodeGeneratorToBinaryRow(
            TableConfig conf,
            ClassLoader classLoader,
            LogicalType[] inputs,
            int[] inputMapping) {
        // All arguments are forwarded unchanged, so any checking of inputs against inputMapping
        // happens inside the planner's generator.
        return BinaryRowProjectionCodeGenerator.toBinaryRow(conf, classLoader, inputs, inputMapping);
    }
}
