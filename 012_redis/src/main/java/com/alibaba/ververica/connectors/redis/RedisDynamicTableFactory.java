/*
 * Registers a Flink table factory under the identifier "redis" that builds both a sink and a
 * source from table DDL options. Both create methods run the same steps in order: normalize the
 * context, build a FactoryUtil helper, take the physical schema, validate option keys, run the
 * static schema checks, then turn the host options into a set of HostAndPort before constructing
 * the table object. The sink also requires a non-blank mode and checks columns per Redis data
 * type. The source requires exactly two string columns and gets a CacheConfig built from the
 * shared DimOptions cache options.
 */
package com.alibaba.ververica.connectors.redis;

import com.alibaba.ververica.connector.redis.shaded.redis.clients.jedis.HostAndPort;
import com.alibaba.ververica.connectors.common.dim.DimOptions;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.redis.dim.RedisLoopupTableSource;
import com.alibaba.ververica.connectors.redis.sink.RedisDataType;
import com.alibaba.ververica.connectors.redis.sink.RedisDynamicTableSink;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableColumn;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.constraints.UniqueConstraint;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.utils.TableSchemaUtils;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;

public class RedisDynamicTableFactory
        implements DynamicTableSinkFactory, DynamicTableSourceFactory {

    /**
     * Matched by Flink against the 'connector' option of a table DDL to select this factory.
     */
    @VisibleForTesting static final String IDENTIFIER = "redis";

    /**
     * Defaults to 0 and is passed unchanged to both the sink and the source.
     */
    private static final ConfigOption<Integer> DB_NUM =
            ConfigOptions.key("dbNum")
                    .intType()
                    .defaultValue(0)
                    .withDescription("The DB number of to connect.");

    private static final ConfigOption<String> HOST =
            ConfigOptions.key("host")
                    .stringType()
                    .noDefaultValue()
                    .withDescription(
                            "The host of Redis instance to connect. "
                                    + "In non-cluster mode, this option is required. "
                                    + "In cluster mode, If hostAndPorts is not empty, this option will be ignored.");

    /**
     * Only used when no hostAndPorts list is given; a lone host then pairs with this port, 6379 by
     * default.
     */
    private static final ConfigOption<Integer> PORT =
            ConfigOptions.key("port")
                    .intType()
                    .defaultValue(6379)
                    .withDescription("The port of Redis instance to connect.");

    /**
     * Parsed by checkAndGetHostAndPorts; when set, it replaces host and port entirely, and it is
     * accepted only together with clusterMode=true.
     */
    private static final ConfigOption<String> HOST_AND_PORTS =
            ConfigOptions.key("hostAndPorts")
                    .stringType()
                    .noDefaultValue()
                    .withDescription(
                            "The hosts and ports of Redis cluster. "
                                    + "In cluster mode, if you want to support multiple hosts, you must configure this option. "
                                    + "Use the following format to declare multiple hosts and ports: host1:port1,host2:port2");

    private static final ConfigOption<String> PASSWORD =
            ConfigOptions.key("password")
                    .stringType()
                    .noDefaultValue()
                    .withDescription("The password of Redis instance to connect.");

    /**
     * Has no default and is not in requiredOptions, so the sink checks for a non-blank value
     * itself; the source never reads it.
     */
    private static final ConfigOption<String> MODE =
            ConfigOptions.key("mode")
                    .stringType()
                    .noDefaultValue()
                    .withDescription(
                            "The data structure of the sink data in Redis. "
                                    + "Valid values: string, list, set, sortedset and hashmap.");

    private static final ConfigOption<Boolean> IGNORE_DELETE =
            ConfigOptions.key("ignoreDelete")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription("Whether to ignore retraction message.");

    private static final ConfigOption<Boolean> CLUSTER_MODE =
            ConfigOptions.key("clusterMode")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription("Whether connect Redis in cluster mode.");

    /**
     * Read only by the source path; the empty default is passed through as is.
     */
    private static final ConfigOption<String> HASH_NAME =
            ConfigOptions.key("hashname")
                    .stringType()
                    .defaultValue("")
                    .withDescription("If configured, the connector will read data as HashMap.");

    /**
     * Read only by the sink path; the 0L default is passed through unchanged.
     */
    private static final ConfigOption<Long> EXPIRATION =
            ConfigOptions.key("expiration")
                    .longType()
                    .defaultValue(0L)
                    .withDescription("The expiration of the data.");

    @Override
    public DynamicTableSink createDynamicTableSink(Context context) {
        // Normalization comes first so that the helper and the schema lookup below both see the
        // same context.
        context = ContextUtil.normalizeContext(this, context);
        FactoryUtil.TableFactoryHelper helper =
                FactoryUtil.createTableFactoryHelper(this, context);

        // The physical schema drops computed columns, so the column counts checked below cover
        // only stored columns.
        TableSchema tableSchema =
                TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());

        // With an empty requiredOptions set, this mainly rejects option keys not listed in
        // optionalOptions, so a misspelled key fails here.
        helper.validate();

        // Mode is optional at the factory level because the source ignores it, so the sink
        // enforces it here; a missing or blank mode fails with IllegalStateException before any
        // schema check.
        Preconditions.checkState(
                !StringUtils.isNullOrWhitespaceOnly(helper.getOptions().get(MODE)));

        validatePrimaryKey(tableSchema);

        // Runs after the mode check, so checkDataType never receives a null mode.
        checkDataType(helper.getOptions().get(MODE), tableSchema);

        // Both sink and source resolve endpoints the same way; see checkAndGetHostAndPorts for
        // which of host or hostAndPorts wins.
        Set<HostAndPort> hostAndPorts =
                checkAndGetHostAndPorts(
                        helper.getOptions().get(HOST),
                        helper.getOptions().get(PORT),
                        helper.getOptions().get(HOST_AND_PORTS),
                        helper.getOptions().get(CLUSTER_MODE));

        // The argument order must match the RedisDynamicTableSink constructor; ignoreDelete, the
        // new-API flag and expiration are read only on this path.
        return new RedisDynamicTableSink(
                hostAndPorts,
                helper.getOptions().get(CLUSTER_MODE),
                helper.getOptions().get(PASSWORD),
                helper.getOptions().get(DB_NUM),
                helper.getOptions().get(MODE),
                helper.getOptions().get(IGNORE_DELETE),
                helper.getOptions().get(VervericaTableOptions.USE_NEW_API),
                helper.getOptions().get(EXPIRATION));
    }

    @Override
    public DynamicTableSource createDynamicTableSource(Context context) {
        // Same preparation as the sink path, but mode and the per-type column rules are not
        // applied here.
        context = ContextUtil.normalizeContext(this, context);
        FactoryUtil.TableFactoryHelper helper =
                FactoryUtil.createTableFactoryHelper(this, context);

        TableSchema tableSchema =
                TableSchemaUtils.getPhysicalSchema(context.getCatalogTable().getSchema());

        helper.validate();

        validatePrimaryKey(tableSchema);

        // Source tables are limited to exactly two string columns no matter which Redis type holds
        // the data.
        checkDimColumn(tableSchema);

        Set<HostAndPort> hostAndPorts =
                checkAndGetHostAndPorts(
                        helper.getOptions().get(HOST),
                        helper.getOptions().get(PORT),
                        helper.getOptions().get(HOST_AND_PORTS),
                        helper.getOptions().get(CLUSTER_MODE));

        // The table name, hash name and cache config are read only on this path.
        return new RedisLoopupTableSource(
                helper.getOptions().get(VervericaTableOptions.TABLE_NAME),
                hostAndPorts,
                helper.getOptions().get(CLUSTER_MODE),
                helper.getOptions().get(PASSWORD),
                helper.getOptions().get(DB_NUM),
                helper.getOptions().get(HASH_NAME),
                tableSchema,
                getCacheConfig(helper.getOptions()));
    }

    @Override
    public String factoryIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public Set<ConfigOption<?>> requiredOptions() {
        // Empty because host versus hostAndPorts, and mode for sinks, can only be checked
        // together, which the create methods do themselves.
        return Collections.emptySet();
    }

    @Override
    public Set<ConfigOption<?>> optionalOptions() {
        // Every key a user may set must be listed here, or helper.validate rejects it; a new
        // ConfigOption has to be added to this set as well as read in a create method.
        Set<ConfigOption<?>> set = new HashSet<>();
        set.add(DB_NUM);
        set.add(HOST);
        set.add(PORT);
        set.add(MODE);
        set.add(PASSWORD);
        set.add(IGNORE_DELETE);
        set.add(CLUSTER_MODE);
        set.add(HOST_AND_PORTS);
        set.add(HASH_NAME);
        set.add(DimOptions.CACHE_TYPE);
        set.add(DimOptions.MAX_CACHE_SIZE);
        set.add(DimOptions.CACHE_EMPTY);
        set.add(DimOptions.CACHE_RELOAD_TIME_BLACKLIST);
        set.add(DimOptions.CACHE_TTL);
        set.add(DimOptions.CACHE_SCAN_LIMIT);
        set.add(VervericaTableOptions.USE_NEW_API);
        set.add(VervericaTableOptions.TABLE_NAME);
        set.add(EXPIRATION);
        return set;
    }

    @VisibleForTesting
    static void validatePrimaryKey(TableSchema schema) {
        Optional<UniqueConstraint> primaryKeys = schema.getPrimaryKey();
        // Rejects both a missing key and a composite key; for example PRIMARY KEY (a, b) has two
        // columns and throws.
        if (!primaryKeys.isPresent() || primaryKeys.get().getColumns().size() != 1) {
            throw new RuntimeException("Redis table must only have 1 key as primary key!");
        }
    }

    /**
     * Resolves endpoints from the options. Example: host=h, port=6379, no hostAndPorts gives
     * {h:6379} even in cluster mode. Example: hostAndPorts="a:1,b:2" with clusterMode=true gives
     * {a:1, b:2}, and host is ignored.
     */
    private static Set<HostAndPort> checkAndGetHostAndPorts(
            String host, int port, String clusterHosts, boolean clusterMode) {
        // Both blank means there is nothing to connect to, so this fails before any parsing.
        if (StringUtils.isNullOrWhitespaceOnly(host)
                && StringUtils.isNullOrWhitespaceOnly(clusterHosts)) {
            throw new RuntimeException(
                    String.format(
                            "At least one of %s and %s is required to be non empty",
                            HOST.key(), HOST_AND_PORTS.key()));
        }

        // A non-blank host alone yields a single endpoint; cluster mode is not checked on this
        // branch.
        if (StringUtils.isNullOrWhitespaceOnly(clusterHosts)) {
            return Collections.singleton(new HostAndPort(host, port));
        }

        // A host list is given as "host1:port1,host2:port2" and is only allowed in cluster mode.
        Preconditions.checkState(clusterMode, "can't set %s in non-cluster mode.", HOST_AND_PORTS.key());
        // Entries are split on commas and colons without trimming, so "a:1, b:2" yields host " b",
        // and "a:1,b: 2" makes parseInt throw NumberFormatException.
        String[] hostAndPorts = clusterHosts.split(",");
        Set<HostAndPort> hostAndPortSet = new HashSet<>();
        for (String hostAndPort : hostAndPorts) {
            // Exactly one colon is required; "a" or "a:1:2" fails the length check below.
            String[] hostWithPort = hostAndPort.split(":");
            Preconditions.checkState(
                    hostWithPort.length == 2,
                    "host and port must be subject to the following format: host:port");
            // Parts are stored in a HashSet, so the result has no defined order.
            hostAndPortSet.add(new HostAndPort(hostWithPort[0], Integer.parseInt(hostWithPort[1])));
        }
        return hostAndPortSet;
    }

    @VisibleForTesting
    static void checkDataType(String mode, TableSchema schema) {
        // valueOf takes the upper-cased mode, so "sortedset" and "SortedSet" both map to
        // SORTEDSET; a name that is not an enum constant throws IllegalArgumentException before
        // the switch, and the default branch covers constants with no case here.
        RedisDataType redisDataType = RedisDataType.valueOf(mode.toUpperCase());
        switch (redisDataType) {
            case STRING:
                if (schema.getFieldCount() != 2) {
                    throw new RuntimeException("Redis String Data Type must has only 2 columns");
                }
                // Comparing type roots rather than full types means VARCHAR(10) and STRING both
                // pass, while CHAR(10) fails; get() cannot throw because the field count was
                // checked first.
                if (!schema.getTableColumn(0)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())
                        || !schema.getTableColumn(1)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())) {
                    throw new RuntimeException("Redis String Data Type must has 2 string columns");
                }
                break;
            case LIST:
                if (schema.getFieldCount() != 2) {
                    throw new RuntimeException("Redis List Data Type must has only 2 columns");
                }
                if (!schema.getTableColumn(0)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())
                        || !schema.getTableColumn(1)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())) {
                    throw new RuntimeException("Redis List Data Type must has 2 string columns");
                }
                break;
            case SET:
                if (schema.getFieldCount() != 2) {
                    throw new RuntimeException("Redis Set Data Type must has only 2 columns");
                }
                if (!schema.getTableColumn(0)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())
                        || !schema.getTableColumn(1)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())) {
                    throw new RuntimeException("Redis Set Data Type must has 2 string columns");
                }
                break;
            case SORTEDSET:
                // Sorted sets need a third column, checked below as STRING, DOUBLE, STRING in that
                // position order.
                if (schema.getFieldCount() != 3) {
                    throw new RuntimeException(
                            "Redis SORTED SET Data Type must has only 3 columns");
                }
                // Only the middle column may be DOUBLE; a FLOAT or DECIMAL there has a different
                // type root and is rejected.
                if (!schema.getTableColumn(0)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())
                        || !schema.getTableColumn(1)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.DOUBLE().getLogicalType().getTypeRoot())
                        || !schema.getTableColumn(2)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())) {
                    throw new RuntimeException(
                            "Redis SORTED SET Data Type must has 2 string columns and 1 double column");
                }
                break;
            case HASHMAP:
                // Hash maps also take three columns, but all three must be strings.
                if (schema.getFieldCount() != 3) {
                    throw new RuntimeException("Redis HASH MAP Data Type must has only 3 columns");
                }
                if (!schema.getTableColumn(0)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())
                        || !schema.getTableColumn(1)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())
                        || !schema.getTableColumn(2)
                                .get()
                                .getType()
                                .getLogicalType()
                                .getTypeRoot()
                                .equals(DataTypes.STRING().getLogicalType().getTypeRoot())) {
                    throw new RuntimeException("Redis HASH MAP Data Type must has 3 string columns");
                }
                break;
            // Reached only for an enum constant with no case above, since unknown names already
            // failed in valueOf.
            default:
                throw new RuntimeException("Not a supported Redis Data Type: " + mode);
        }
    }

    @VisibleForTesting
    static void checkDimColumn(TableSchema schema) {
        // Unlike the sink, the source accepts no other column count, so a three-column source
        // table fails here.
        if (schema.getFieldCount() != 2) {
            throw new RuntimeException("Redis dim table must have and only have 2 columms");
        }

        // The same type-root comparison as in checkDataType: any VARCHAR length passes and CHAR
        // fails, and get() is safe after the count check.
        if (!schema.getTableColumn(0)
                        .get()
                        .getType()
                        .getLogicalType()
                        .getTypeRoot()
                        .equals(DataTypes.STRING().getLogicalType().getTypeRoot())
                || !schema.getTableColumn(1)
                        .get()
                        .getType()
                        .getLogicalType()
                        .getTypeRoot()
                        .equals(DataTypes.STRING().getLogicalType().getTypeRoot())) {
            throw new RuntimeException("Redis dim table column types must be varchar");
        }
    }

    @VisibleForTesting
    static CacheConfig getCacheConfig(ReadableConfig config) {
        // The comparison is case-sensitive, so only the exact value "LRU" enables caching; every
        // other value, such as "lru", falls through to no caching.
        if (config.get(DimOptions.CACHE_TYPE).equals("LRU")) {
            // The LRU branch reads the max size, TTL, cache-empty flag, reload-time blacklist and
            // scan limit; none of these options change anything on the other branch.
            return new CacheConfig(
                    CacheStrategy.lru(
                            config.get(DimOptions.MAX_CACHE_SIZE),
                            config.get(DimOptions.CACHE_TTL),
                            false,
                            config.get(DimOptions.CACHE_EMPTY)),
                    DimOptions.parseTimeRangeBlacklist(
                            config.get(DimOptions.CACHE_RELOAD_TIME_BLACKLIST)),
                    config.get(DimOptions.CACHE_SCAN_LIMIT));
        } else {
            // The DimOptions cache settings other than the type are ignored here, even when set.
            return new CacheConfig(CacheStrategy.none());
        }
    }
}
