/*
 * Checks an "mq" sink table's options before connecting. validateRequiredOptions first runs the
 * parent's checks, then requires a non-empty access id, access key and endpoint, and throws a
 * ValidationException naming the first one that is missing. getTableSinkFactory supplies the MQ
 * sink factory to the parent class.
 */
package com.alibaba.ververica.connectors.mq.sink;

import com.alibaba.ververica.connectors.common.util.StringUtils;
import com.alibaba.ververica.connectors.metaq.AbstractDynamicTableSinkFactory;
import com.alibaba.ververica.connectors.metaq.AbstractSinkConnectivityChecker;
import com.alibaba.ververica.connectors.metaq.AbstractSourceConnectivityChecker;
import com.alibaba.ververica.connectors.metaq.MetaQOptions;
import com.alibaba.ververica.connectors.mq.MQDynamicTableSinkFactory;

import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.ValidationException;

public class MQSinkConnectivityChecker extends AbstractSinkConnectivityChecker {

    public MQSinkConnectivityChecker(Map<String, String> tableOptions) {
        super(tableOptions);
    }

    @Override
    public void validateRequiredOptions(Configuration tableConfig) {
        // The parent's checks run first, so their errors take precedence over the credential
        // checks below.
        super.validateRequiredOptions(tableConfig);
        // An empty string counts as missing, just like an absent key; when several are missing,
        // the checks in the order id, key, endpoint decide which key is named.
        if (StringUtils.isEmpty(tableConfig.get(MetaQOptions.MQ.ACCESS_ID))) {
            // The message template comes from the source checker class and is filled with the
            // option key.
            throw new ValidationException(
                String.format(AbstractSourceConnectivityChecker.MISSING_REQUIRED_OPTION, MetaQOptions.MQ.ACCESS_ID.key()));
        }
        if (StringUtils.isEmpty(tableConfig.getString(MetaQOptions.MQ.ACCESS_KEY))) {
            throw new ValidationException(String.format(AbstractSourceConnectivityChecker.MISSING_REQUIRED_OPTION,
                MetaQOptions.MQ.ACCESS_KEY.key()));
        }
        if (StringUtils.isEmpty(tableConfig.getString(MetaQOptions.MQ.END_POINT))) {
            throw new ValidationException(String.format(AbstractSourceConnectivityChecker.MISSING_REQUIRED_OPTION,
                MetaQOptions.MQ.END_POINT.key()));
        }
    }

    @Override
    public AbstractDynamicTableSinkFactory getTableSinkFactory() {
        // Each call returns a new factory instance.
        return new MQDynamicTableSinkFactory();
    }
}
