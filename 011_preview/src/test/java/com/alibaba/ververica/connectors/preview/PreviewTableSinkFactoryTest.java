/*
 * Checks that the preview sink runs an insert to completion, and that option validation rejects a
 * key it does not know.
 */
package com.alibaba.ververica.connectors.preview;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.ValidationException;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Runs the 'preview' sink through a {@link TableEnvironment}. */
public class PreviewTableSinkFactoryTest {

    private final TableEnvironment tEnv =
            TableEnvironment.create(EnvironmentSettings.inStreamingMode());

    @Test
    public void testInsertFinishes() throws Exception {
        tEnv.executeSql("CREATE TABLE p (a INT, b STRING) WITH ('connector'='preview')");
        tEnv.executeSql("INSERT INTO p VALUES (1, 'x'), (2, 'y')").await();
    }

    @Test
    public void testUnknownOptionIsRejected() {
        tEnv.executeSql("CREATE TABLE p (a INT) WITH ('connector'='preview', 'foo'='bar')");
        try {
            // CREATE TABLE accepted the unknown key; it is rejected when the INSERT is planned,
            // and the message is in the cause of the ValidationException.
            tEnv.executeSql("INSERT INTO p VALUES (1)");
            fail("unknown option accepted");
        } catch (ValidationException e) {
            assertTrue(e.getCause().getMessage().contains("Unsupported options"));
        }
    }
}
