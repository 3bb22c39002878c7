package com.alibaba.ververica.connectors.common.table;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options that several connectors accept. */
public class VervericaTableOptions {

    /** Whether a connector runs on the new Source/Sink API rather than the legacy functions. */
    public static final ConfigOption<Boolean> USE_NEW_API =
            ConfigOptions.key("useNewApi").booleanType().defaultValue(false);

    /** The name of the table, as it appears in logs. */
    public static final ConfigOption<String> TABLE_NAME =
            ConfigOptions.key("tableName").stringType().noDefaultValue();
}
