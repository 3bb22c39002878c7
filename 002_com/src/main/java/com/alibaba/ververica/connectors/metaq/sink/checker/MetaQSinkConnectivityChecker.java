/*
 * Supplies the MetaQ dynamic table sink factory to the inherited sink connectivity checker,
 * passing the given table options unchanged to the parent constructor.
 */
package com.alibaba.ververica.connectors.metaq.sink.checker;

import com.alibaba.ververica.connectors.metaq.AbstractDynamicTableSinkFactory;
import com.alibaba.ververica.connectors.metaq.AbstractSinkConnectivityChecker;
import com.alibaba.ververica.connectors.metaq.MetaQDynamicTableSinkFactory;

import java.util.Map;

/** Sink connectivity checker for MetaQ. */
public class MetaQSinkConnectivityChecker extends AbstractSinkConnectivityChecker {

    public MetaQSinkConnectivityChecker(Map<String, String> tableOptions) {
        super(tableOptions);
    }

    @Override
    public AbstractDynamicTableSinkFactory getTableSinkFactory() {
        // A new factory instance is created on every call rather than cached.
        return new MetaQDynamicTableSinkFactory();
    }
}
