/*
 * Runs the shared sink cases against MariaDB. The upsert case uses MariaDB's duplicate-key form,
 * and the port comes from MARIADB_PORT, falling back to 13306.
 */
package com.alibaba.ververica.connectors.jdbc.base;

import org.apache.flink.types.Row;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** Runs {@link JdbcSinkFunctionITCaseBase} against the MariaDB server that services.sh starts. */
@RunWith(Parameterized.class)
public class MariaDbSinkFunctionTest extends JdbcSinkFunctionITCaseBase {

    @Parameterized.Parameters(name = "primary key: {0}")
    public static Object[][] parameters() {
        // ON DUPLICATE KEY UPDATE rewrites id and text of the row whose key collides, which leaves
        // the last row written for each num.
        return SinkCases.cases("INSERT INTO %s (id, num, text) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE id = VALUES(id), text = VALUES(text)");
    }

    public MariaDbSinkFunctionTest(boolean hasPrimaryKey, String template, Row[] expected) {
        super("jdbc:mariadb://127.0.0.1:" + SinkCases.env("MARIADB_PORT", "13306") + "/test",
                "flink", "flink", "org.mariadb.jdbc.Driver", hasPrimaryKey, template, expected);
    }
}
