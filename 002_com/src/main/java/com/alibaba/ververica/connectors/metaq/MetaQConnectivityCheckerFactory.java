/*
 * Creates a new MetaQ source or sink connectivity checker from the table options on each call,
 * registered under the identifier "metaq", the same one the MetaQ table source and sink factories
 * return.
 */
package com.alibaba.ververica.connectors.metaq;

import com.alibaba.ververica.connectors.common.precheck.ConnectivityCheckerFactory;
import com.alibaba.ververica.connectors.metaq.sink.checker.MetaQSinkConnectivityChecker;
import com.alibaba.ververica.connectors.metaq.source.checker.MetaQSourceConnectivityChecker;

import java.util.Map;

/**
 * Factory to create SourceConnectivityChecker and SinkConnectivityChecker of MetaQ connectors.
 */
public class MetaQConnectivityCheckerFactory implements ConnectivityCheckerFactory<MetaQSourceConnectivityChecker, MetaQSinkConnectivityChecker> {

    @Override
    public MetaQSourceConnectivityChecker createSourceConnectivityChecker(
            Map<String, String> tableOptions) {
        return new MetaQSourceConnectivityChecker(tableOptions);
    }

    @Override
    public MetaQSinkConnectivityChecker createSinkConnectivityChecker(
            Map<String, String> tableOptions) {
        return new MetaQSinkConnectivityChecker(tableOptions);
    }

    @Override
    public String factoryIdentifier() {
        return "metaq";
    }
}
