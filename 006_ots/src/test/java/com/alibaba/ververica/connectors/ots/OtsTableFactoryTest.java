/*
 * Checks which option and schema combinations the ots connector rejects, and with what message, by
 * running SQL DDL followed by an INSERT or SELECT. Each rejected case goes through assertFails. It
 * recreates a sink table s and a datagen table with the same columns, then expects the INSERT to
 * throw an exception whose cause chain carries the given text. The source case reads a table with
 * an empty instance name and checks the missing-parameter message. The last case runs an INSERT to
 * completion on a table whose option keys use mixed case.
 */
package com.alibaba.ververica.connectors.ots;

import com.alibaba.ververica.connectors.common.exception.NotEnoughParamsException;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.util.ExceptionUtils;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules that an ots sink table's schema and options must follow. */
public class OtsTableFactoryTest {

    /**
     * These are the minimal options for a table on the in-memory endpoint; cases append further
     * options after a comma.
     */
    private static final String OPTIONS =
            "'connector'='ots', 'endPoint'='mem://rules', 'instanceName'='i', 'tableName'='t'";

    private final TableEnvironment tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode());

    @Test
    public void testOptionRules() throws Exception {
        // The endPoint option is left out, so validation lists it, in lower case, among the
        // missing required options.
        assertFails("id BIGINT, v STRING, PRIMARY KEY (id) NOT ENFORCED",
                "'connector'='ots', 'instanceName'='i', 'tableName'='t'",
                "Missing required options are:\n\nendpoint");
        assertFails("id BIGINT, v STRING, PRIMARY KEY (id) NOT ENFORCED", OPTIONS + ", 'bufferSize'='0'",
                "Table 't' has an invalid value for the option 'buffersize'.");
        assertFails("id BIGINT, v STRING, PRIMARY KEY (id) NOT ENFORCED",
                OPTIONS + ", 'storageType'='TIMESERIES', 'overwriteMode'='UPDATE'",
                "Table 't' has an invalid value for the option 'overwritemode'.");
        assertFails("id BIGINT, v STRING", OPTIONS, "OTS sink table primary key was not set.");
        // a source without its instance says so, and keeps the secret out of the message
        tEnv.executeSql("CREATE TABLE nameless (id BIGINT) WITH ('connector'='ots', 'endPoint'='mem://rules', "
                + "'instanceName'='', 'tableName'='t', 'accessId'='ak', 'accessKey'='the-secret')");
        try {
            tEnv.executeSql("SELECT * FROM nameless").collect().close();
            fail("a source needs its instance");
        } catch (Exception e) {
            // If no NotEnoughParamsException is in the chain, get throws, which also fails the
            // test.
            String message = ExceptionUtils.findThrowable(e, NotEnoughParamsException.class).get().getMessage();
            assertTrue(message, message.startsWith("Required options: instancename, tablename, endpoint"));
            assertFalse(message, message.contains("the-secret"));
        }
        // Keys match in any case, skipInvalidData among them.
        tEnv.executeSql("CREATE TABLE ok (id BIGINT, v STRING, PRIMARY KEY (id) NOT ENFORCED) WITH ("
                + OPTIONS + ", 'SkipInvalidData'='true', 'BUFFERSIZE'='10')");
        // await makes the insert run to the end, so a failure while writing fails the test as
        // well.
        tEnv.executeSql("INSERT INTO ok VALUES (1, 'a')").await();
    }

    @Test
    public void testTimeseriesSchemaRules() {
        String timeseries = OPTIONS + ", 'storageType'='TIMESERIES'";
        // Here there are four columns under a three-column key and no timeseriesSchema option,
        // which is rejected as having no valid time schema.
        assertFails("m STRING, ds STRING, t BIGINT, v DOUBLE, PRIMARY KEY (m, ds, t) NOT ENFORCED",
                timeseries, "No valid time schema was specified");
        assertFails("m STRING, ds STRING, h STRING, t STRING, PRIMARY KEY (m, ds, h, t) NOT ENFORCED",
                timeseries, "_time must be BIGINT in timeseries sink table schema");
        assertFails("m STRING, ds INT, h STRING, t BIGINT, PRIMARY KEY (m, ds, h, t) NOT ENFORCED",
                timeseries, "_data_source must be VARCHAR in timeseries sink table schema");
        // timeseriesSchema is a JSON object mapping column names to roles; every type here fits
        // except the tags map, whose values must be STRING.
        assertFails("m STRING, ds STRING, tags MAP<STRING, INT>, t BIGINT, PRIMARY KEY (m, t) NOT ENFORCED",
                timeseries + ", 'timeseriesSchema'='{\"m\":\"_m_name\",\"ds\":\"_data_source\","
                        + "\"tags\":\"_tags\",\"t\":\"_time\"}'",
                "The map type for the _tags column must be MAP<STRING, STRING>");
        // A timeseriesSchema that names no _data_source column is rejected even though the table
        // has a ds column.
        assertFails("m STRING, ds STRING, t BIGINT, PRIMARY KEY (m, t) NOT ENFORCED",
                timeseries + ", 'timeseriesSchema'='{\"m\":\"_m_name\",\"t\":\"_time\"}'",
                "no _data_source in timeseriesSchema");
    }

    /**
     * A test calls this several times on one environment, so s and src are dropped and recreated
     * on each call. EXCLUDING ALL gives src the columns of s without its options or primary key,
     * so only the ots sink is validated. The assertion message is the full stack trace, so a
     * mismatch shows what was thrown instead.
     */
    private void assertFails(String columns, String options, String message) {
        tEnv.executeSql("DROP TABLE IF EXISTS s");
        tEnv.executeSql("CREATE TABLE s (" + columns + ") WITH (" + options + ")");
        tEnv.executeSql("DROP TEMPORARY TABLE IF EXISTS src");
        tEnv.executeSql("CREATE TEMPORARY TABLE src WITH ('connector'='datagen') LIKE s (EXCLUDING ALL)");
        try {
            tEnv.executeSql("INSERT INTO s SELECT * FROM src");
            fail("accepted: " + columns + " with " + options);
        } catch (Exception e) {
            assertTrue(ExceptionUtils.stringifyException(e),
                    ExceptionUtils.findThrowableWithMessage(e, message).isPresent());
        }
    }
}
