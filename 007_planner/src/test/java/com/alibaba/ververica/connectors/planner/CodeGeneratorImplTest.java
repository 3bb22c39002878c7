/*
 * Generates a projection from a row of INT, STRING and BIGINT into a binary row. One test checks
 * the projected values; the other checks that a mapping past the last field is refused.
 */
package com.alibaba.ververica.connectors.planner;

import org.apache.flink.table.api.TableConfig;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.binary.BinaryRowData;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.VarCharType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Tests for {@link CodeGeneratorImpl}; 008..010_planner run it against their own implementation. */
public class CodeGeneratorImplTest {

    private static final LogicalType[] TYPES = {
        new IntType(), VarCharType.STRING_TYPE, new BigIntType()
    };

    @Test
    public void testProjectsIntoBinaryRow() throws Exception {
        // Mapping {2, 0} puts input field 2 first and field 0 second, so (1, "x", 7) becomes (7,
        // 1) and the string is dropped. newInstance loads the generated class through the test's
        // class loader.
        RowData row =
                (RowData)
                        new CodeGeneratorImpl()
                                .projectionCodeGeneratorToBinaryRow(
                                        TableConfig.getDefault(), TYPES, new int[] {2, 0})
                                .newInstance(getClass().getClassLoader())
                                .apply(GenericRowData.of(1, StringData.fromString("x"), 7L));
        assertTrue(row instanceof BinaryRowData);
        assertEquals(2, row.getArity());
        assertEquals(7L, row.getLong(0));
        assertEquals(1, row.getInt(1));
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void testMappingOutOfRangeFails() {
        // Index 3 is past the three input types, so the generation call itself throws, before any
        // instance is made.
        new CodeGeneratorImpl()
                .projectionCodeGeneratorToBinaryRow(TableConfig.getDefault(), TYPES, new int[] {3});
    }
}
