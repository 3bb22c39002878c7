/*
 * Test helper that polls a database table until its rows match an expected set or a timeout ends,
 * then asserts. checkResultWithTimeout sorts the expected strings once and calls readRows
 * repeatedly. readRows opens a fresh connection on each call, selects the given fields and turns
 * each row into the text of a Flink Row. It sorts the result, so row order in the table never
 * matters, while duplicate rows still count.
 */
package com.alibaba.ververica.connectors.jdbc.util;

import org.apache.flink.types.Row;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Helpers for tests against a database. */
public class JdbcTestUtil {

    /**
     * Reads the fields of every row of the table, as {@link Row#toString()}, until they equal the
     * expected ones in any order or the timeout passes, then asserts that they are equal.
     */
    public static void checkResultWithTimeout(
            String[] expected,
            String table,
            String[] fields,
            String url,
            String userName,
            String password,
            long timeoutMs)
            throws Exception {
        // The list is copied because Arrays.asList writes through to the array, so sorting it in
        // place would reorder the caller's expected array.
        List<String> expectedRows = new ArrayList<>(Arrays.asList(expected));
        Collections.sort(expectedRows);
        long deadline = System.currentTimeMillis() + timeoutMs;
        // One read happens before the loop, so a timeout of 0 still compares the table once.
        List<String> rows = readRows(table, fields, url, userName, password);
        // Polls every 100 ms. The final assert reports the last read, so a timeout shows the
        // difference rather than a bare failure.
        while (!rows.equals(expectedRows) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            rows = readRows(table, fields, url, userName, password);
        }
        assertEquals(expectedRows, rows);
    }

    private static List<String> readRows(
            String table, String[] fields, String url, String userName, String password)
            throws Exception {
        List<String> rows = new ArrayList<>();
        // Each read gets a new connection, statement and result set, all closed by
        // try-with-resources even when the query fails.
        try (Connection connection = DriverManager.getConnection(url, userName, password);
                Statement statement = connection.createStatement();
                ResultSet resultSet =
                        statement.executeQuery(
                                "SELECT " + String.join(", ", fields) + " FROM " + table)) {
            while (resultSet.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    // JDBC column indexes start at 1, so field i of the Row comes from column i +
                    // 1, in the order of fields.
                    values[i] = resultSet.getObject(i + 1);
                }
                rows.add(Row.of(values).toString());
            }
        }
        Collections.sort(rows);
        return rows;
    }
}
