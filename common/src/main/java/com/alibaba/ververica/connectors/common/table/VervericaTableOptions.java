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

    /** Where a source starts reading, as "yyyy-MM-dd HH:mm:ss" in {@link #TIME_ZONE}. */
    public static final ConfigOption<String> OPTIONAL_START_TIME =
            ConfigOptions.key("startTime").stringType().noDefaultValue();

    /** Where a source starts reading, in epoch milliseconds; wins over {@link #OPTIONAL_START_TIME}. */
    public static final ConfigOption<Long> START_TIME_MILLS =
            ConfigOptions.key("startTimeMs").longType().noDefaultValue();

    /** The time zone of the times given as text; the JVM's when absent. */
    public static final ConfigOption<String> TIME_ZONE =
            ConfigOptions.key("timeZone").stringType().noDefaultValue();

    /** Whether a bounded source ends its job once it has read everything, rather than idling. */
    public static final ConfigOption<Boolean> OPTIONAL_EXIT_AFTER_FINISH =
            ConfigOptions.key("exitAfterFinish").booleanType().defaultValue(false);

    /** The kind of environment the platform runs the job in; set by the platform, not read here. */
    public static final ConfigOption<String> BLINK_ENVIRONMENT_TYPE_KEY =
            ConfigOptions.key("__blink_environment_type__").stringType().noDefaultValue();
}
