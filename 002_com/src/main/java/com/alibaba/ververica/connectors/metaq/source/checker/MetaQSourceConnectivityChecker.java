/*
 * Binds the shared source connectivity check to the plain MetaQ source factory, whose options and
 * client properties the check then uses.
 */
package com.alibaba.ververica.connectors.metaq.source.checker;

import com.alibaba.ververica.connectors.metaq.AbstractDynamicTableSourceFactory;
import com.alibaba.ververica.connectors.metaq.AbstractSourceConnectivityChecker;
import com.alibaba.ververica.connectors.metaq.MetaQDynamicTableSourceFactory;

import java.util.Map;

/** Source connectivity checker for MetaQ. */
public class MetaQSourceConnectivityChecker extends AbstractSourceConnectivityChecker {

    public MetaQSourceConnectivityChecker(Map<String, String> tableOptions) {
        super(tableOptions);
    }

    @Override
    public AbstractDynamicTableSourceFactory getTableSourceFactory() {
        // A new factory on each call.
        return new MetaQDynamicTableSourceFactory();
    }
}
