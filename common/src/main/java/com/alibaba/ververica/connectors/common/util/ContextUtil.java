package com.alibaba.ververica.connectors.common.util;

import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.Factory;
import org.apache.flink.table.factories.FactoryUtil;

import java.util.Map;

/** Helpers for the context that a table factory is given. */
public class ContextUtil {

    /**
     * Returns the context with each table option key that equals a key the factory declares,
     * ignoring case, spelled as declared ("DBNUM" becomes "dbNum"). Other keys stay as they are, so
     * that validation still reports them.
     */
    public static DynamicTableFactory.Context normalizeContext(
            Factory factory, DynamicTableFactory.Context context) {
        Map<String, String> options =
                FactoryOptionUtil.normalizeOptionCaseAsFactory(
                        factory, context.getCatalogTable().getOptions());
        return new FactoryUtil.DefaultDynamicTableContext(
                context.getObjectIdentifier(),
                context.getCatalogTable().copy(options),
                context.getEnrichmentOptions(),
                context.getConfiguration(),
                context.getClassLoader(),
                context.isTemporary());
    }
}
