/*
 * Produces generated code for projecting rows into binary row form by handing every argument
 * unchanged to Flink's planner code generator; the class holds no state of its own.
 */
package com.alibaba.ververica.connectors.planner;

import org.apache.flink.table.api.TableConfig;
import org.apache.flink.table.planner.codegen.BinaryRowProjectionCodeGenerator;
import org.apache.flink.table.runtime.generated.GeneratedProjection;
import org.apache.flink.table.types.logical.LogicalType;

public class CodeGeneratorImpl implements CodeGenerator {

    @Override
    public GeneratedProjection projectionCodeGeneratorToBinaryRow(
            TableConfig conf,
            ClassLoader classLoader,
            LogicalType[] types,
            int[] indexes) {
        // The types array describes the input row's fields, and indexes chooses which of those
        // fields, in order, make up the projected binary row.
        return BinaryRowProjectionCodeGenerator.toBinaryRow(conf, classLoader, types, indexes);
    }
}
