/*
 * Supplies connectivity checkers for tables whose connector identifier is "mq". Each call builds a
 * new source or sink checker around the given raw table option map.
 */
package com.alibaba.ververica.connectors.mq;

import com.alibaba.ververica.connectors.common.precheck.ConnectivityCheckerFactory;
import com.alibaba.ververica.connectors.mq.sink.MQSinkConnectivityChecker;
import com.alibaba.ververica.connectors.mq.source.MQSourceConnectivityChecker;

import java.util.Map;

public class MQConnectivityCheckerFactory
        implements ConnectivityCheckerFactory<MQSourceConnectivityChecker, MQSinkConnectivityChecker> {

    @Override
    public MQSourceConnectivityChecker createSourceConnectivityChecker(Map<String, String> tableOptions) {
        return new MQSourceConnectivityChecker(tableOptions);
    }

    @Override
    public MQSinkConnectivityChecker createSinkConnectivityChecker(Map<String, String> tableOptions) {
        return new MQSinkConnectivityChecker(tableOptions);
    }

    @Override
    public String factoryIdentifier() {
        // Matches the identifier of the MQ source and sink table factories.
        return "mq";
    }
}
