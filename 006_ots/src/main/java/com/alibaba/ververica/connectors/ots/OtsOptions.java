/*
 * Collects the Flink ConfigOption constants that the OTS connector reads from table options. Each
 * key is the camel-case name passed through toLowerCase, so "instanceName" becomes "instancename".
 * The factory lowercases the table's option keys before building its Configuration, which lets
 * both spellings match. Options with a default apply it when a table omits the key; those built
 * with noDefaultValue read as absent.
 */
package com.alibaba.ververica.connectors.ots;

import com.alibaba.ververica.connectors.ots.sink.OverwriteMode;
import com.alibaba.ververica.connectors.ots.sink.StorageType;
import com.alibaba.ververica.connectors.ots.source.RetryStrategy;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

public class OtsOptions {
    /**
     * Together with TABLE_NAME and END_POINT, these are the only options OtsTableFactory lists as
     * required.
     */
    public static final ConfigOption<String> INSTANCE_NAME = ConfigOptions.key(
            "instanceName".toLowerCase()).stringType().noDefaultValue();
    public static final ConfigOption<String> TABLE_NAME = ConfigOptions.key(
            "tableName".toLowerCase()).stringType().noDefaultValue();
    public static final ConfigOption<String> OPTIONAL_TUNNEL_NAME = ConfigOptions.key(
            "tunnelName".toLowerCase()).stringType().noDefaultValue();
    public static final ConfigOption<String> END_POINT = ConfigOptions.key(
            "endPoint".toLowerCase()).stringType().noDefaultValue();

    /**
     * Both key options are optional in the factory, which also accepts the STS options.
     */
    public static final ConfigOption<String> OPTIONAL_ACCESSKEY_ID = ConfigOptions.key(
            "accessId".toLowerCase()).stringType().noDefaultValue();
    public static final ConfigOption<String> OPTIONAL_ACCESSKEY_SECRET = ConfigOptions.key(
            "accessKey".toLowerCase()).stringType().noDefaultValue();
    public static final ConfigOption<String> OPTIONAL_VALUE_COLUMNS = ConfigOptions.key(
            "valueColumns".toLowerCase()).stringType().noDefaultValue();
    /**
     * Copied into ClientConfiguration.setIoThreadCount by both client providers' create methods;
     * default 4.
     */
    public static final ConfigOption<Integer> OPTIONAL_IO_THREAD_COUNT = ConfigOptions.key(
            "ioThreadCount".toLowerCase()).intType().defaultValue(4);
    /**
     * Sizes the callback executor each provider builds for every client it produces; default 4.
     */
    public static final ConfigOption<Integer> OPTIONAL_CALLBACK_THREAD_POOL_SIZE = ConfigOptions.key(
            "callbackThreadPoolSize".toLowerCase()).intType().defaultValue(4);
    /**
     * Default 5000 for bufferSize, with batchWriteTimeoutMs also defaulting to 5000 milliseconds.
     */
    public static final ConfigOption<Integer> OPTIONAL_BUFFER_SIZE = ConfigOptions.key(
            "bufferSize".toLowerCase()).intType().defaultValue(5000);
    public static final ConfigOption<Long> OPTIONAL_BATCH_WRITE_TIMEOUT_MS = ConfigOptions.key(
            "batchWriteTimeoutMs".toLowerCase()).longType().defaultValue(5000L);
    /**
     * Default 100 per batch and 10 for maxRetryTimes.
     */
    public static final ConfigOption<Integer> OPTIONAL_BATCH_SIZE = ConfigOptions.key(
            "batchSize".toLowerCase()).intType().defaultValue(100);
    public static final ConfigOption<Integer> OPTIONAL_MAX_RETRY_TIMES = ConfigOptions.key(
            "maxRetryTimes".toLowerCase()).intType().defaultValue(10);

    public static final ConfigOption<Boolean> OPTIONAL_IGNORE_DELETE = ConfigOptions.key(
            "ignoreDelete".toLowerCase()).booleanType().defaultValue(false);

    /**
     * Whether the tunnel source skips a record with a value its column type can't hold.
     */
    public static final ConfigOption<Boolean> OPTIONAL_SKIP_INVALID = ConfigOptions.key(
            "skipInvalidData".toLowerCase()).booleanType().defaultValue(false);
    /**
     * The key has no Ms suffix, but the value is in milliseconds; default 30000, that is 30
     * seconds, for both the connect and the socket timeout.
     */
    public static final ConfigOption<Integer> OPTIONAL_CONNECT_TIMEOUT_MS = ConfigOptions.key(
            "connectTimeout".toLowerCase()).intType().defaultValue(30000);
    public static final ConfigOption<Integer> OPTIONAL_SOCKET_TIMEOUT_MS = ConfigOptions.key(
            "socketTimeout".toLowerCase()).intType().defaultValue(30000);

    /**
     * Flink parses the text value into the OverwriteMode constant of the same name; default PUT.
     */
    public static final ConfigOption<OverwriteMode> OPTIONAL_OVERWRITE_MODE = ConfigOptions.key(
            "overwriteMode".toLowerCase())
            .enumType(OverwriteMode.class)
            .defaultValue(OverwriteMode.PUT);

    /**
     * Defaults: COUNT strategy, 3 retries, 1000 milliseconds apart, and a 180000 milliseconds (3
     * minute) timeout.
     */
    public static final ConfigOption<RetryStrategy> OPTIONAL_RETRY_STRATEGY = ConfigOptions.key(
            "retryStrategy".toLowerCase()).enumType(RetryStrategy.class).defaultValue(RetryStrategy.COUNT);
    public static final ConfigOption<Integer> OPTIONAL_RETRY_COUNT = ConfigOptions.key(
            "retryCount".toLowerCase()).intType().defaultValue(3);
    public static final ConfigOption<Integer> OPTIONAL_RETRY_INTERVAL_MS = ConfigOptions.key(
            "retryIntervalMs".toLowerCase()).intType().defaultValue(1000);
    public static final ConfigOption<Integer> OPTIONAL_RETRY_TIMEOUT_MS = ConfigOptions.key(
            "retryTimeoutMs".toLowerCase()).intType().defaultValue(180000);

    /**
     * Default WIDE_COLUMN; timeseriesSchema has no default.
     */
    public static final ConfigOption<StorageType> OPTIONAL_STORAGE_TYPE = ConfigOptions.key(
            "storageType".toLowerCase()).enumType(StorageType.class).defaultValue(StorageType.WIDE_COLUMN);
    public static final ConfigOption<String> OPTIONAL_TIMESERIES_SCHEMA = ConfigOptions.key(
            "timeseriesSchema".toLowerCase()).stringType().noDefaultValue();

    /**
     * The only constant here without the OPTIONAL_ prefix that OtsTableFactory lists in neither
     * its required nor its optional set.
     */
    public static final ConfigOption<String> PARTITION_BY = ConfigOptions.key(
            "partitionBy".toLowerCase()).stringType().noDefaultValue();
}
