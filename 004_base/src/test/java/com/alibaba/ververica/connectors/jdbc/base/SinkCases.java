package com.alibaba.ververica.connectors.jdbc.base;

import org.apache.flink.types.Row;

/** The cases that the sink tests run for each database: with a primary key and without. */
final class SinkCases {

    private SinkCases() {}

    /** Parameters (hasPrimaryKey, insertTemplate, expectResult). */
    static Object[][] cases(String upsertTemplate) {
        // With PRIMARY KEY (num), the last row written for each num stays.
        Row[] upserted = {
            Row.of(1, 1L, "Comment#1"), Row.of(3, 2L, "Comment#3"), Row.of(6, 3L, "Comment#6"),
            Row.of(10, 4L, "Comment#10"), Row.of(15, 5L, "Comment#15")
        };
        Row[] all = JdbcSinkFunctionITCaseBase.get3TupleData().stream()
                .map(t -> Row.of(t.f0, t.f1, t.f2))
                .toArray(Row[]::new);
        return new Object[][] {
            {true, upsertTemplate, upserted},
            {false, "INSERT INTO %s (id, num, text) VALUES (?, ?, ?)", all}
        };
    }

    static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null ? defaultValue : value;
    }
}
