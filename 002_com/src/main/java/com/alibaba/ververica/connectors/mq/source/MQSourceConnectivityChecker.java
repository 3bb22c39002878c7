/*
 * Adds three required mq options to the base checks and names the mq table source factory used to
 * connect. A table whose access id, access key or endpoint is empty fails validation before any
 * connection is made.
 */
package com.alibaba.ververica.connectors.mq.source;

import com.alibaba.ververica.connectors.common.util.StringUtils;
import com.alibaba.ververica.connectors.metaq.AbstractDynamicTableSourceFactory;
import com.alibaba.ververica.connectors.metaq.AbstractSourceConnectivityChecker;
import com.alibaba.ververica.connectors.metaq.MetaQOptions;
import com.alibaba.ververica.connectors.mq.MQDynamicTableSourceFactory;

import java.util.Map;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.ValidationException;

/** Checks that an mq source table has an access id, an access key and an endpoint before connecting. */
public class MQSourceConnectivityChecker extends AbstractSourceConnectivityChecker {

    public MQSourceConnectivityChecker(Map<String, String> tableOptions) {
        super(tableOptions);
    }

    @Override
    public void validateRequiredOptions(Configuration tableConfig) {
        // The base checks run first, so their errors take precedence.
        super.validateRequiredOptions(tableConfig);
        for (ConfigOption<String> option :
                new ConfigOption[] {MetaQOptions.MQ.ACCESS_ID, MetaQOptions.MQ.ACCESS_KEY, MetaQOptions.MQ.END_POINT}) {
            // A value that StringUtils.isEmpty reports as empty counts as missing.
            if (StringUtils.isEmpty(tableConfig.get(option))) {
                throw new ValidationException(String.format(MISSING_REQUIRED_OPTION, option.key()));
            }
        }
    }

    @Override
    public AbstractDynamicTableSourceFactory getTableSourceFactory() {
        // Returns a new factory on each call.
        return new MQDynamicTableSourceFactory();
    }
}
