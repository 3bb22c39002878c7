/*
 * Declares a projection generator for binary rows whose two overloads default to each other, with
 * the loader-less one supplying the thread's context class loader.
 */
package com.alibaba.ververica.connectors.planner;

import org.apache.flink.table.api.TableConfig;
import org.apache.flink.table.runtime.generated.GeneratedProjection;
import org.apache.flink.table.types.logical.LogicalType;

/**
 * A proxy of code generator.
 */
public interface CodeGenerator {

    default GeneratedProjection projectionCodeGeneratorToBinaryRow(
            TableConfig config, LogicalType[] inputType, int[] mapping) {
        return projectionCodeGeneratorToBinaryRow(
                config, Thread.currentThread().getContextClassLoader(), inputType, mapping);
    }

    /** The same, compiling the generated code in the given class loader. */
    default GeneratedProjection projectionCodeGeneratorToBinaryRow(
            TableConfig config, ClassLoader classLoader, LogicalType[] inputType, int[] mapping) {
        // Implementations must override at least one overload, or the two defaults keep calling
        // each other until the stack overflows.
        return projectionCodeGeneratorToBinaryRow(config, inputType, mapping);
    }
}
