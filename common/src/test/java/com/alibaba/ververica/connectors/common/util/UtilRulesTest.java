/*
 * Checks that ConnectionPool counts holders from put to the final release. Also checks that
 * FactoryOptionUtil rewrites option keys to a factory's declared spelling and leaves undeclared
 * keys alone.
 */
package com.alibaba.ververica.connectors.common.util;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.factories.Factory;

import org.junit.Test;

import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Connections shared by count, and option keys spelled as a factory declares them. */
public class UtilRulesTest {

    @Test
    public void testConnectionPoolClosesWithTheLastHolder() {
        ConnectionPool<Object> pool = new ConnectionPool<>();
        Object connection = new Object();
        pool.put("k", connection);
        // get adds a holder, so put followed by get makes two holders.
        assertSame(connection, pool.get("k"));
        // The first remove drops the count to one and keeps the entry.
        assertFalse(pool.remove("k"));
        assertTrue(pool.contains("k"));
        assertTrue(pool.remove("k"));
        assertFalse(pool.contains("k"));
        // A key with no entry releases nothing and returns false.
        assertFalse(pool.remove("k"));
    }

    @Test
    public void testOptionKeysTakeTheDeclaredCase() {
        ConfigOption<String> topic = ConfigOptions.key("consumerGroup").stringType().noDefaultValue();
        Factory factory = new Factory() {
            @Override
            public String factoryIdentifier() {
                return "f";
            }

            @Override
            public Set<ConfigOption<?>> requiredOptions() {
                return Set.of(topic);
            }

            @Override
            public Set<ConfigOption<?>> optionalOptions() {
                return Set.of();
            }
        };
        // "CONSUMERGROUP" lowercases to the declared key's lowercase form, so it is rewritten to
        // "consumerGroup". "Other" is not declared and keeps its case.
        assertEquals(Map.of("consumerGroup", "g", "Other", "o"),
                FactoryOptionUtil.normalizeOptionCaseAsFactory(factory, Map.of("CONSUMERGROUP", "g", "Other", "o")));
    }
}
