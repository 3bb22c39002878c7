/*
 * Holds every connection, client, write-batching, retry and time-series setting for the OTS
 * connector, and checks each value as it is stored. The Configuration constructor reads each
 * option through its setter, so the checks run at build time. It then keeps the whole
 * Configuration as properties for code that reads further options. Numeric setters reject values
 * of zero or below, and setOverwriteMode checks its mode against the storage type already set, so
 * setter order matters. check() is a separate step that makes sure instance, table and endpoint
 * are filled in.
 */
package com.alibaba.ververica.connectors.ots.source;

import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.ots.OtsOptions;
import com.alibaba.ververica.connectors.ots.sink.OverwriteMode;
import com.alibaba.ververica.connectors.ots.sink.StorageType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;

/** OTS connection parameter. */
public class OtsConnectionParam implements Serializable {
    /**
     * The class is Serializable because OtsSource keeps it as a field, and a Flink Source is
     * serialized to run on the task managers.
     */
    private static final long serialVersionUID = 1L;

    private String instanceName;
    private String tableName;
    private String endPoint;
    private String accessId;
    private String accessKey;
    private String tunnelName;
    /**
     * The full table Configuration the parameters came from; OtsSource and OtsTableSource read
     * more options from it, such as the parser settings and DimOptions.OPTIONAL_ASYNC.
     */
    private Configuration properties;
    private int ioThreadCount;
    private int callbackThreadPoolSize;
    private int connectionTimeoutMs;
    private int socketTimeoutMs;
    /**
     * Filled from OPTIONAL_MAX_RETRY_TIMES among the client settings, apart from retryCount below,
     * which belongs to the response-retry group read under retryStrategy.
     */
    private int retryTimes;
    private int retryIntervalMs;
    private long batchWriteTimeoutMs;
    private int bufferSize;
    private int batchSize;
    private boolean ignoreDelete;
    /**
     * Either COUNT or TIME, the two constants of RetryStrategy; it is stored as given with no
     * check against retryCount or retryTimeoutMs.
     */
    private RetryStrategy retryStrategy;
    private int retryCount;
    private int retryTimeoutMs;

    private OverwriteMode overwriteMode;
    private StorageType storageType;
    private String timeseriesSchema;

    /**
     * Lombok generates getValueColumnList(); the list is null when the option is absent, otherwise
     * a fixed-size list built by setValueColumns.
     */
    @Getter private List<String> valueColumnList;

    /**
     * Leaves every numeric field at 0 and skips all setter checks, so an instance built this way
     * has to be filled in through the setters before use.
     */
    public OtsConnectionParam() {}

    public OtsConnectionParam(Configuration config) {
        // The table name is set before any validated setter runs because the positive-value and
        // overwrite-mode checks put tableName into their error messages.
        setInstanceName(config.getString(OtsOptions.INSTANCE_NAME));
        setTableName(config.getString(OtsOptions.TABLE_NAME));
        setEndPoint(config.getString(OtsOptions.END_POINT));
        setAccessId(config.getString(OtsOptions.OPTIONAL_ACCESSKEY_ID));
        setAccessKey(config.getString(OtsOptions.OPTIONAL_ACCESSKEY_SECRET));

        // these are tunnel settings
        setTunnelName(config.getString(OtsOptions.OPTIONAL_TUNNEL_NAME));
        // storage configs
        setStorageType(config.get(OtsOptions.OPTIONAL_STORAGE_TYPE));
        // client settings
        setIoThreadCount(config.getInteger(OtsOptions.OPTIONAL_IO_THREAD_COUNT));
        setCallbackThreadPoolSize(config.getInteger(OtsOptions.OPTIONAL_CALLBACK_THREAD_POOL_SIZE));
        setConnectionTimeoutMs(config.getInteger(OtsOptions.OPTIONAL_CONNECT_TIMEOUT_MS));
        setSocketTimeoutMs(config.getInteger(OtsOptions.OPTIONAL_SOCKET_TIMEOUT_MS));
        setRetryTimes(config.getInteger(OtsOptions.OPTIONAL_MAX_RETRY_TIMES));

        setBufferSize(config.getInteger(OtsOptions.OPTIONAL_BUFFER_SIZE));
        setBatchWriteTimeoutMs(config.getLong(OtsOptions.OPTIONAL_BATCH_WRITE_TIMEOUT_MS));
        setBatchSize(config.getInteger(OtsOptions.OPTIONAL_BATCH_SIZE));

        setIgnoreDelete(config.getBoolean(OtsOptions.OPTIONAL_IGNORE_DELETE));

        // A null option value leaves valueColumnList null rather than empty.
        setValueColumns(config.getString(OtsOptions.OPTIONAL_VALUE_COLUMNS));

        // Storage type was set a few lines above, so checkTimeseriesOverwriteMode here sees the
        // configured type; moving this line above setStorageType would skip the time-series check.
        setOverwriteMode(config.get(OtsOptions.OPTIONAL_OVERWRITE_MODE));

        setTimeseriesSchema(config.get(OtsOptions.OPTIONAL_TIMESERIES_SCHEMA));
        // response retry configs
        setRetryStrategy(config.get(OtsOptions.OPTIONAL_RETRY_STRATEGY));
        setRetryCount(config.getInteger(OtsOptions.OPTIONAL_RETRY_COUNT));
        setRetryIntervalMs(config.getInteger(OtsOptions.OPTIONAL_RETRY_INTERVAL_MS));
        setRetryTimeoutMs(config.getInteger(OtsOptions.OPTIONAL_RETRY_TIMEOUT_MS));

        // Assigned last, after every validated setter has passed.
        properties = config;
    }

    /**
     * Fails through Preconditions.checkArgument, which throws IllegalArgumentException, so null,
     * empty and whitespace-only values such as "  " are all rejected.
     */
    private static void checkEmptyString(String target, String errorMsg) {
        Preconditions.checkArgument(!StringUtils.isNullOrWhitespaceOnly(target), errorMsg);
    }

    /** Check OtsConnectionParam legality. */
    public void check() {
        // Only these three values are required here; access id, access key and tunnel name may
        // stay null.
        checkEmptyString(instanceName, "instance name must not empty!");
        checkEmptyString(tableName, "table name must not empty!");
        checkEmptyString(endPoint, "endPoint must not empty!");
    }

    public void setTunnelName(String tunnelName) {
        this.tunnelName = tunnelName;
    }

    public String getTunnelName() {
        return tunnelName;
    }

    /**
     * Splits a comma-separated option into column names. The regex swallows spaces around each
     * comma, so "a , b,c" gives [a, b, c]. Spaces at the very start or end of the whole string
     * stay in place, and String.split drops trailing empty pieces, so "a,b," gives [a, b].
     */
    public OtsConnectionParam setValueColumns(String valueColumnListString) {
        if (valueColumnListString != null) {
            this.valueColumnList = Arrays.asList(valueColumnListString.split("\\s*,\\s*"));
        } else {
            this.valueColumnList = null;
        }
        return this;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Like most setters here it returns this, so calls can be chained.
     */
    public OtsConnectionParam setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public OtsConnectionParam setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public OtsConnectionParam setEndPoint(String endPoint) {
        this.endPoint = endPoint;
        return this;
    }

    public String getAccessId() {
        return accessId;
    }

    public OtsConnectionParam setAccessId(String accessId) {
        this.accessId = accessId;
        return this;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public OtsConnectionParam setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public Configuration getProperties() {
        return properties;
    }

    public OtsConnectionParam setProperties(Configuration properties) {
        this.properties = properties;
        return this;
    }

    public int getIoThreadCount() {
        return ioThreadCount;
    }

    /**
     * This setter, like every int or long setter below that calls checkPositiveValueConfig,
     * rejects 0 and negative values before the field changes, so a failed call leaves the old
     * value in place.
     */
    public OtsConnectionParam setIoThreadCount(int ioThreadCount) {
        checkPositiveValueConfig(ioThreadCount, OtsOptions.OPTIONAL_IO_THREAD_COUNT.key());
        this.ioThreadCount = ioThreadCount;
        return this;
    }

    public int getCallbackThreadPoolSize() {
        return callbackThreadPoolSize;
    }

    public OtsConnectionParam setCallbackThreadPoolSize(int callbackThreadPoolSize) {
        checkPositiveValueConfig(
                callbackThreadPoolSize, OtsOptions.OPTIONAL_CALLBACK_THREAD_POOL_SIZE.key());
        this.callbackThreadPoolSize = callbackThreadPoolSize;
        return this;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public OtsConnectionParam setConnectionTimeoutMs(int connectionTimeoutMs) {
        checkPositiveValueConfig(connectionTimeoutMs, OtsOptions.OPTIONAL_CONNECT_TIMEOUT_MS.key());
        this.connectionTimeoutMs = connectionTimeoutMs;
        return this;
    }

    public int getSocketTimeoutMs() {
        return socketTimeoutMs;
    }

    public OtsConnectionParam setSocketTimeoutMs(int socketTimeoutMs) {
        checkPositiveValueConfig(socketTimeoutMs, OtsOptions.OPTIONAL_SOCKET_TIMEOUT_MS.key());
        this.socketTimeoutMs = socketTimeoutMs;
        return this;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public OtsConnectionParam setRetryTimes(int retryTimes) {
        checkPositiveValueConfig(retryTimes, OtsOptions.OPTIONAL_MAX_RETRY_TIMES.key());
        this.retryTimes = retryTimes;
        return this;
    }

    /**
     * The check reads the storageType already set. In TIMESERIES mode anything other than PUT is
     * rejected, and the mode must then be non-null because equals is called on it.
     */
    public OtsConnectionParam setOverwriteMode(OverwriteMode overwriteMode) {
        checkTimeseriesOverwriteMode(overwriteMode, OtsOptions.OPTIONAL_OVERWRITE_MODE.key());
        this.overwriteMode = overwriteMode;
        return this;
    }

    public OverwriteMode getOverwriteMode() {
        return overwriteMode;
    }

    /**
     * Changing the storage type later does not re-check an overwrite mode that is already stored.
     */
    public OtsConnectionParam setStorageType(StorageType storageType) {
        this.storageType = storageType;
        return this;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public OtsConnectionParam setTimeseriesSchema(String timeseriesSchema) {
        this.timeseriesSchema = timeseriesSchema;
        return this;
    }

    public String getTimeseriesSchema() {
        return this.timeseriesSchema;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public OtsConnectionParam setBufferSize(int bufferSize) {
        checkPositiveValueConfig(bufferSize, OtsOptions.OPTIONAL_BUFFER_SIZE.key());
        this.bufferSize = bufferSize;
        return this;
    }

    public long getBatchWriteTimeoutMs() {
        return batchWriteTimeoutMs;
    }

    /**
     * Uses the long overload of checkPositiveValueConfig, because this timeout is read with
     * config.getLong.
     */
    public OtsConnectionParam setBatchWriteTimeoutMs(long batchWriteTimeoutMs) {
        checkPositiveValueConfig(
                batchWriteTimeoutMs, OtsOptions.OPTIONAL_BATCH_WRITE_TIMEOUT_MS.key());
        this.batchWriteTimeoutMs = batchWriteTimeoutMs;
        return this;
    }

    public OtsConnectionParam setBatchSize(int batchSize) {
        checkPositiveValueConfig(batchSize, OtsOptions.OPTIONAL_BATCH_SIZE.key());
        this.batchSize = batchSize;
        return this;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public OtsConnectionParam setIgnoreDelete(boolean ignoreDelete) {
        this.ignoreDelete = ignoreDelete;
        return this;
    }

    public boolean isIgnoreDelete() {
        return ignoreDelete;
    }

    public OtsConnectionParam setRetryStrategy(RetryStrategy retryStrategy) {
        this.retryStrategy = retryStrategy;
        return this;
    }

    public RetryStrategy getRetryStrategy() {
        return retryStrategy;
    }

    public OtsConnectionParam setRetryCount(int retryCount) {
        checkPositiveValueConfig(retryCount, OtsOptions.OPTIONAL_RETRY_COUNT.key());
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public OtsConnectionParam setRetryIntervalMs(int retryIntervalMs) {
        checkPositiveValueConfig(retryIntervalMs, OtsOptions.OPTIONAL_RETRY_INTERVAL_MS.key());
        this.retryIntervalMs = retryIntervalMs;
        return this;
    }

    public int getRetryIntervalMs() {
        return retryIntervalMs;
    }

    public OtsConnectionParam setRetryTimeoutMs(int retryTimeoutMs) {
        checkPositiveValueConfig(retryTimeoutMs, OtsOptions.OPTIONAL_RETRY_TIMEOUT_MS.key());
        this.retryTimeoutMs = retryTimeoutMs;
        return this;
    }

    public int getRetryTimeoutMs() {
        return retryTimeoutMs;
    }

    /**
     * Any storage type other than TIMESERIES accepts any overwrite mode, null included.
     */
    private void checkTimeseriesOverwriteMode(OverwriteMode overwriteMode, String configKey) {
        if (this.storageType == StorageType.TIMESERIES) {
            // timeseries的overwriteMode必须为put模式
            if (!overwriteMode.equals(OverwriteMode.PUT)) {
                // Hands a table DDL config error naming the table and the option key to
                // ErrorUtils.throwException.
                ErrorUtils.throwException(
                        ConnectorErrors.INST.tableDDLConfigError(tableName, configKey));
            }
        }
    }

    /**
     * The bound is inclusive of zero, so config = 0 is reported the same way as config = -1.
     */
    private void checkPositiveValueConfig(int config, String configKey) {
        if (config <= 0) {
            ErrorUtils.throwException(
                    ConnectorErrors.INST.tableDDLConfigError(tableName, configKey));
        }
    }

    /**
     * Same rule as the int version, kept as its own overload so long values are not cast down to
     * int first.
     */
    private void checkPositiveValueConfig(long config, String configKey) {
        if (config <= 0) {
            ErrorUtils.throwException(
                    ConnectorErrors.INST.tableDDLConfigError(tableName, configKey));
        }
    }
}
