package com.alibaba.ververica.connectors.common.precheck;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.factories.Factory;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Creates the connectivity checkers of a connector from a table's options. Registered as a
 * {@link Factory}, so a host finds it with {@code FactoryUtil.discoverFactory(classLoader,
 * ConnectivityCheckerFactory.class, identifier)}.
 */
public interface ConnectivityCheckerFactory<
                S extends SourceConnectivityChecker, K extends SinkConnectivityChecker>
        extends Factory {

    S createSourceConnectivityChecker(Map<String, String> tableOptions);

    K createSinkConnectivityChecker(Map<String, String> tableOptions);

    @Override
    String factoryIdentifier();

    @Override
    default Set<ConfigOption<?>> requiredOptions() {
        return Collections.emptySet();
    }

    @Override
    default Set<ConfigOption<?>> optionalOptions() {
        return Collections.emptySet();
    }
}
