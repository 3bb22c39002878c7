/*
 * Registers the "ots" connector with Flink and builds its sink and source from a catalog table.
 * Each create method first validates the options, then copies the table options into a
 * Configuration with lowercased keys and wraps it in an OtsConnectionParam. The source path also
 * logs the options with secret keys removed and checks that instance name, table name and endpoint
 * are non-empty. It then passes the cache strategy from getCacheConfig to the source along with
 * the physical row type. The sink path receives the schema and param without those extra steps.
 */
package com.alibaba.ververica.connectors.ots;

import com.alibaba.ververica.connectors.common.dim.DimOptions;
import com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.alibaba.ververica.connectors.common.dim.cache.CacheStrategy;
import com.alibaba.ververica.connectors.common.exception.NotEnoughParamsException;
import com.alibaba.ververica.connectors.common.sts.StsOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.common.util.StringUtils;
import com.alibaba.ververica.connectors.ots.sink.OtsTableSink;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.source.OtsTableSource;

import java.util.HashSet;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.Factory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.types.logical.RowType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtsTableFactory implements Factory, DynamicTableSinkFactory, DynamicTableSourceFactory {

	private final static Logger LOG = LoggerFactory.getLogger(OtsTableFactory.class);


	/**
	 * The cache type is read case-insensitively, so "lru" selects LRU, and it falls back to NONE
	 * when unset.
	 */
	static CacheConfig getCacheConfig(ReadableConfig config) {
		String cacheType = config.getOptional(DimOptions.CACHE_TYPE).orElse("NONE").toUpperCase();

		switch (cacheType) {
			// LRU takes the maximum size, TTL, the cache-empty flag, a parsed reload-time
			// blacklist and a scan limit; ALL takes only the TTL; NONE takes nothing.
			case "LRU":
				return new CacheConfig(
						CacheStrategy.lru(
								config.get(DimOptions.MAX_CACHE_SIZE),
								config.get(DimOptions.CACHE_TTL),
								false,
								config.get(DimOptions.CACHE_EMPTY)
						),
						DimOptions.parseTimeRangeBlacklist(config.get(DimOptions.CACHE_RELOAD_TIME_BLACKLIST)),
						config.get(DimOptions.CACHE_SCAN_LIMIT)
				);
			case "ALL":
				return new CacheConfig(
						CacheStrategy.all(config.get(DimOptions.CACHE_TTL))
				);
			case "NONE":
				return new CacheConfig(CacheStrategy.none());
			// Any other cache type, such as "lfu", throws IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Ots only support NONE, LRU, ALL in cache strategy");
		}

	}


	@Override
	public String factoryIdentifier() {
		// Must match the connector value a table declares, for example 'connector' = 'ots'.
		return "ots";
	}

	@Override
	public Set<ConfigOption<?>> requiredOptions() {
		Set<ConfigOption<?>> options = new HashSet<>();
		options.add(OtsOptions.INSTANCE_NAME);
		options.add(OtsOptions.TABLE_NAME);
		options.add(OtsOptions.END_POINT);
		return options;
	}

	@Override
	public Set<ConfigOption<?>> optionalOptions() {
		Set<ConfigOption<?>> options = new HashSet<>();
		options.add(OtsOptions.OPTIONAL_ACCESSKEY_ID);
		options.add(OtsOptions.OPTIONAL_ACCESSKEY_SECRET);
		options.add(OtsOptions.OPTIONAL_VALUE_COLUMNS);
		options.add(OtsOptions.OPTIONAL_IO_THREAD_COUNT);
		options.add(OtsOptions.OPTIONAL_CALLBACK_THREAD_POOL_SIZE);
		options.add(OtsOptions.OPTIONAL_BATCH_SIZE);
		options.add(OtsOptions.OPTIONAL_MAX_RETRY_TIMES);
		options.add(OtsOptions.OPTIONAL_IGNORE_DELETE);
		options.add(OtsOptions.OPTIONAL_SKIP_INVALID);
		options.add(OtsOptions.OPTIONAL_CONNECT_TIMEOUT_MS);
		options.add(OtsOptions.OPTIONAL_SOCKET_TIMEOUT_MS);
		options.add(OtsOptions.OPTIONAL_RETRY_INTERVAL_MS);
		options.add(OtsOptions.OPTIONAL_TUNNEL_NAME);
		options.add(OtsOptions.OPTIONAL_RETRY_STRATEGY);
		options.add(OtsOptions.OPTIONAL_RETRY_COUNT);
		options.add(OtsOptions.OPTIONAL_RETRY_TIMEOUT_MS);
		options.add(OtsOptions.OPTIONAL_OVERWRITE_MODE);
		options.add(OtsOptions.OPTIONAL_BUFFER_SIZE);
		options.add(OtsOptions.OPTIONAL_BATCH_WRITE_TIMEOUT_MS);
		options.add(OtsOptions.OPTIONAL_STORAGE_TYPE);
		options.add(OtsOptions.OPTIONAL_TIMESERIES_SCHEMA);

		options.add(DimOptions.CACHE_TYPE);
		options.add(DimOptions.MAX_CACHE_SIZE);
		options.add(DimOptions.CACHE_TTL);
		options.add(DimOptions.CACHE_EMPTY);
		options.add(DimOptions.CACHE_RELOAD_TIME_BLACKLIST);
		options.add(DimOptions.CACHE_SCAN_LIMIT);
		options.add(DimOptions.OPTIONAL_ASYNC);

		options.add(StsOptions.STS.STS_ROLE_ARN);
		options.add(StsOptions.STS.STS_ACCESS_ID);
		options.add(StsOptions.STS.STS_ACCESS_KEY);
		options.add(StsOptions.STS.STS_UID);
		options.add(StsOptions.STS.STS_ROLEARN_UPDATE_SECONDS);
		options.add(StsOptions.STS.STS_REGION_ID);
		options.add(StsOptions.STS.INNER_STS_ENDPOINT_OPTION);

		return options;
	}

	/**
	 * Runs Flink's table factory helper validation on the context returned by
	 * ContextUtil.normalizeContext, which throws for a missing required option or an unsupported
	 * key.
	 */
	private void validate(DynamicTableFactory.Context context) {
		DynamicTableFactory.Context normalizedContext = ContextUtil.normalizeContext(this, context);
		FactoryUtil.createTableFactoryHelper(this, normalizedContext).validate();
	}

	@Override
	public DynamicTableSink createDynamicTableSink(Context context) {
		validate(context);

		String sqlTable = context.getObjectIdentifier().getObjectName();
		TableSchema tableSchema = context.getCatalogTable().getSchema();

		Configuration properties = new Configuration();
		// Lowercasing keeps lookups aligned with OtsOptions, whose keys are lowercase:
		// "instanceName" is stored as "instancename".
		context.getCatalogTable().getOptions().forEach((k, v) -> {
			properties.setString(k.toLowerCase(), v);
		});
		// The sink does not run the non-empty check that the source applies.
		OtsConnectionParam param = new OtsConnectionParam(properties);

		return new OtsTableSink(sqlTable, tableSchema, param);
	}

	@Override
	public DynamicTableSource createDynamicTableSource(Context context) {
		validate(context);

		Configuration properties = new Configuration();
		context.getCatalogTable().getOptions().forEach((k, v) -> {
			properties.setString(k.toLowerCase(), v);
		});

		TableSchema schema = context.getCatalogTable().getSchema();
		String sqlTable = context.getObjectIdentifier().getObjectName();
		// keep access secrets out of the log
		Configuration loggedProperties = properties.clone();
		loggedProperties.removeConfig(OtsOptions.OPTIONAL_ACCESSKEY_SECRET);
		loggedProperties.removeConfig(StsOptions.STS.STS_ACCESS_KEY);
		LOG.info("create ots stream table source: {} {} {}", sqlTable, schema.toString(), loggedProperties.toString());

		String instanceName = properties.getString(OtsOptions.INSTANCE_NAME);
		String tableName = properties.getString(OtsOptions.TABLE_NAME);
		String endPoint = properties.getString(OtsOptions.END_POINT);

		// The source is built only when StringUtils.isNotEmpty accepts all three values.
		if (StringUtils.isNotEmpty(instanceName, tableName, endPoint)) {
			// Only the strategy is kept; the blacklist and scan limit held by the CacheConfig are
			// not passed to the source.
			CacheStrategy cacheStrategy = getCacheConfig(properties).getCacheStrategy();
			OtsConnectionParam param = new OtsConnectionParam(properties);

			return new OtsTableSource(
					sqlTable,
					schema,
					(RowType) schema.toPhysicalRowDataType().getLogicalType(),
					param,
					cacheStrategy);
		} else {
			// The message lists the three required keys and uses the trimmed copy, so the secret
			// keys stay out of the exception text.
			throw new NotEnoughParamsException(
					String.format("Required options: %s, %s, %s, but current options are: %s",
							OtsOptions.INSTANCE_NAME.key(), OtsOptions.TABLE_NAME.key(), OtsOptions.END_POINT.key(),
							loggedProperties)
			);
		}
	}
}
