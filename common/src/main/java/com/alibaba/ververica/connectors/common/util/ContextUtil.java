package com.alibaba.ververica.connectors.common.util;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.FallbackKey;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.Factory;
import org.apache.flink.table.factories.FactoryUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Helpers for the context that a table factory is given. */
public class ContextUtil {

    /**
     * Returns the context with each table option key that equals a key the factory declares,
     * ignoring case, spelled as declared ("DBNUM" becomes "dbNum"). Other keys stay as they are, so
     * that validation still reports them.
     */
    public static DynamicTableFactory.Context normalizeContext(
            Factory factory, DynamicTableFactory.Context context) {
        Map<String, String> declaredKeys = new HashMap<>();
        declare(declaredKeys, factory.requiredOptions());
        declare(declaredKeys, factory.optionalOptions());
        Map<String, String> options = new HashMap<>();
        context.getCatalogTable()
                .getOptions()
                .forEach((k, v) -> options.put(declaredKeys.getOrDefault(k.toLowerCase(), k), v));
        return new FactoryUtil.DefaultDynamicTableContext(
                context.getObjectIdentifier(),
                context.getCatalogTable().copy(options),
                context.getEnrichmentOptions(),
                context.getConfiguration(),
                context.getClassLoader(),
                context.isTemporary());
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
