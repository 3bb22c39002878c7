/*
 * Implements CodeGenerator by handing projection code generation to Flink's planner, which
 * produces a generated projection that writes selected input fields into a binary row.
 */
package com.alibaba.ververica.connectors.planner;

import org.apache.flink.table.api.TableConfig;
import org.apache.flink.table.planner.codegen.BinaryRowProjectionCodeGenerator;
import org.apache.flink.table.runtime.generated.GeneratedProjection;
import org.apache.flink.table.types.logical.LogicalType;

public class CodeGeneratorImpl implements CodeGenerator {
    @Override
    public GeneratedProjection projectionCodeGeneratorToBinaryRow(
            TableConfig tableConfig, LogicalType[] inputTypes, int[] mapping) {
        // Output field i is taken from input field mapping[i], read with its type in inputTypes.
        return BinaryRowProjectionCodeGenerator.toBinaryRow(tableConfig, inputTypes, mapping);
    }
}
