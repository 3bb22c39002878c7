/*
 * Checks that the redis connector refuses bad table definitions while a statement is planned. Each
 * case creates table t, plans an INSERT or a lookup join with explainSql, and expects an exception
 * whose cause chain carries the given text. Nothing is executed, so no Redis server is needed.
 * assertSinkFails wraps assertFails with a fixed host and a datagen source shaped like t.
 * assertFails drops t and src first, because one test method creates them again for each case.
 */
package com.alibaba.ververica.connectors.redis;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.util.ExceptionUtils;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules that a redis table's schema and options must follow, as the planner applies them. */
public class RedisDynamicTableFactoryTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each method starts with an empty
     * catalog; within a method, only the drops in assertFails keep the cases apart.
     */
    private final TableEnvironment tEnv =
            TableEnvironment.create(EnvironmentSettings.inStreamingMode());

    @Test
    public void testSinkSchemaMustFitMode() {
        assertSinkFails("k STRING, v INT, PRIMARY KEY (k) NOT ENFORCED", "'mode'='string'",
                "Redis String Data Type must has 2 string columns");
        assertSinkFails("k STRING, v STRING, m STRING, PRIMARY KEY (k) NOT ENFORCED", "'mode'='list'",
                "Redis List Data Type must has only 2 columns");
        // RedisSinkTest accepts the same column types with the double second, so here the order is
        // what is refused, not the types.
        assertSinkFails("k STRING, m STRING, s DOUBLE, PRIMARY KEY (k) NOT ENFORCED",
                "'mode'='sortedset'", "must has 2 string columns and 1 double column");
        assertSinkFails("k STRING, v STRING, PRIMARY KEY (k) NOT ENFORCED", "'mode'='hashmap'",
                "Redis HASH MAP Data Type must has only 3 columns");
        // An unknown mode fails in the enum lookup of the mode name, not in a schema check.
        assertSinkFails("k STRING, v STRING, PRIMARY KEY (k) NOT ENFORCED", "'mode'='queue'",
                "No enum constant");
    }

    @Test
    public void testPrimaryKeyAndAddressRules() {
        assertSinkFails("k STRING, v STRING", "'mode'='string'",
                "Redis table must only have 1 key as primary key!");
        assertSinkFails("k STRING, v STRING, PRIMARY KEY (k, v) NOT ENFORCED", "'mode'='string'",
                "Redis table must only have 1 key as primary key!");
        // Calls assertFails directly because assertSinkFails always adds a host.
        assertFails("CREATE TABLE t (k STRING, v STRING, PRIMARY KEY (k) NOT ENFORCED) "
                        + "WITH ('connector'='redis', 'mode'='string')",
                "INSERT INTO t VALUES ('a', 'b')",
                "At least one of host and hostAndPorts is required to be non empty");
        assertSinkFails("k STRING, v STRING, PRIMARY KEY (k) NOT ENFORCED",
                "'mode'='string', 'hostAndPorts'='h:1,h:2'",
                "can't set hostAndPorts in non-cluster mode.");
        // The empty entry between the two commas breaks the host:port format.
        assertSinkFails("k STRING, v STRING, PRIMARY KEY (k) NOT ENFORCED",
                "'mode'='string', 'clusterMode'='true', 'hostAndPorts'='h:1,,h:2'",
                "host and port must be subject to the following format: host:port");
    }

    @Test
    public void testLookupTableSchemaRules() {
        // The view supplies the processing-time attribute that FOR SYSTEM_TIME AS OF needs;
        // assertFails never drops it, so both cases below share it.
        tEnv.executeSql("CREATE TEMPORARY VIEW p AS SELECT k, PROCTIME() AS pt FROM (VALUES ('a')) AS v(k)");
        String probe = "SELECT * FROM p JOIN t FOR SYSTEM_TIME AS OF p.pt AS d ON p.k = d.k";
        assertFails("CREATE TABLE t (k STRING, v STRING, w STRING, PRIMARY KEY (k) NOT ENFORCED) "
                        + "WITH ('connector'='redis', 'host'='h')",
                probe, "Redis dim table must have and only have 2 columms");
        assertFails("CREATE TABLE t (k STRING, v INT, PRIMARY KEY (k) NOT ENFORCED) "
                        + "WITH ('connector'='redis', 'host'='h')",
                probe, "Redis dim table column types must be varchar");
    }

    @Test
    public void testOptionKeysAnyCaseAndTableNameAccepted() {
        // The keys HOST and Mode in other letter cases, and the extra dbnum and tableName options,
        // must pass, since explainSql throwing would fail the test.
        tEnv.executeSql("CREATE TABLE t (k STRING, v STRING, PRIMARY KEY (k) NOT ENFORCED) WITH "
                + "('connector'='redis', 'HOST'='h', 'Mode'='string', 'dbnum'='1', "
                + "'tableName'='t')");
        tEnv.explainSql("INSERT INTO t VALUES ('a', 'b')");
    }

    private void assertSinkFails(String columns, String options, String message) {
        assertFails("CREATE TABLE t (" + columns + ") WITH ('connector'='redis', 'host'='h', "
                + options + ")", "INSERT INTO t SELECT * FROM src", message);
    }

    private void assertFails(String ddl, String statement, String message) {
        tEnv.executeSql("DROP TABLE IF EXISTS t");
        tEnv.executeSql("DROP TEMPORARY TABLE IF EXISTS src");
        tEnv.executeSql(ddl);
        // LIKE with EXCLUDING ALL copies only t's columns, so src has t's column types without t's
        // key or options, and SELECT * FROM src fits t.
        tEnv.executeSql("CREATE TEMPORARY TABLE src WITH ('connector'='datagen') LIKE t (EXCLUDING ALL)");
        try {
            tEnv.explainSql(statement);
            // fail throws an AssertionError, which is not an Exception, so the catch below cannot
            // swallow it.
            fail("accepted: " + ddl);
        } catch (Exception e) {
            // Passes when any throwable in the cause chain has a message containing the text; on a
            // miss, the full stack trace becomes the assertion message.
            assertTrue(ExceptionUtils.stringifyException(e),
                    ExceptionUtils.findThrowableWithMessage(e, message).isPresent());
        }
    }
}
