package com.alibaba.ververica.connectors.common.util;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.FallbackKey;
import org.apache.flink.table.factories.Factory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Helpers for the options that a table factory is given. */
public class FactoryOptionUtil {

    /**
     * Returns a new map with each key that equals a key the factory declares, ignoring case,
     * spelled as declared ("TOPIC" becomes "topic"). Other keys stay as they are.
     */
    public static Map<String, String> normalizeOptionCaseAsFactory(
            Factory factory, Map<String, String> options) {
        Map<String, String> declaredKeys = new HashMap<>();
        declare(declaredKeys, factory.requiredOptions());
        declare(declaredKeys, factory.optionalOptions());
        Map<String, String> normalized = new HashMap<>();
        options.forEach((k, v) -> normalized.put(declaredKeys.getOrDefault(k.toLowerCase(), k), v));
        return normalized;
    }

    private static void declare(Map<String, String> declaredKeys, Set<ConfigOption<?>> options) {
        for (ConfigOption<?> option : options) {
            declaredKeys.put(option.key().toLowerCase(), option.key());
            for (FallbackKey fallbackKey : option.fallbackKeys()) {
                declaredKeys.put(fallbackKey.getKey().toLowerCase(), fallbackKey.getKey());
            }
        }
    }
}
