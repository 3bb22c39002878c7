/*
 * Runs the shared sink cases against PostgreSQL. The upsert uses ON CONFLICT, and the port comes
 * from PG_PORT, falling back to 15432.
 */
package com.alibaba.ververica.connectors.jdbc.base;

import org.apache.flink.types.Row;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** Runs {@link JdbcSinkFunctionITCaseBase} against the PostgreSQL server that services.sh starts. */
@RunWith(Parameterized.class)
public class PostgresSinkFunctionTest extends JdbcSinkFunctionITCaseBase {

    @Parameterized.Parameters(name = "primary key: {0}")
    public static Object[][] parameters() {
        // ON CONFLICT (num) names the key column explicitly, unlike MariaDB's form. id and text
        // are taken from the rejected row through EXCLUDED.
        return SinkCases.cases("INSERT INTO %s (id, num, text) VALUES (?, ?, ?) "
                + "ON CONFLICT (num) DO UPDATE SET id = EXCLUDED.id, text = EXCLUDED.text");
    }

    public PostgresSinkFunctionTest(boolean hasPrimaryKey, String template, Row[] expected) {
        super("jdbc:postgresql://127.0.0.1:" + SinkCases.env("PG_PORT", "15432") + "/postgres",
                "postgres", "", "org.postgresql.Driver", hasPrimaryKey, template, expected);
    }
}
