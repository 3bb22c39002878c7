/*
 * Abstract test base that drives Flink's FactoryUtil to build JDBC table sources and sinks from an
 * option map, checking both factory discovery and option validation. A subclass supplies the
 * connector identifier and URL prefix. getBasicOptions builds a valid option set, and each
 * negative test removes or overrides one option and expects a ValidationException. The two private
 * helpers wrap the shared five-column schema and the options into a ResolvedCatalogTable named
 * default.default.t1 before handing it to the factory.
 */
package com.alibaba.ververica.connectors.jdbc.base;

import com.alibaba.ververica.connectors.jdbc.VervericaJdbcValidator;

import java.util.HashMap;
import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.catalog.CatalogTableImpl;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.factories.FactoryUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Basic test to check jdbc provider/properties/validation logic in TableFactory.
 */
public abstract class JdbcTableFactoryTestBase {
	@Rule
	public ExpectedException thrown = ExpectedException.none();

	/**
	 * Used both as the "connector" option value and as the suffix of the expected summary string.
	 */
	private String connectorType;
	/**
	 * Prepended to the host part of the url option, so it must form a URL the factory accepts.
	 */
	private String urlPrefix;

	/**
	 * Shared by all tests. It covers integer, string, double, DECIMAL(38, 18) and TIMESTAMP(3)
	 * columns.
	 */
	private static final TableSchema schema =
		TableSchema.builder()
			.field("aaa", DataTypes.INT())
			.field("bbb", DataTypes.STRING())
			.field("ccc", DataTypes.DOUBLE())
			.field("ddd", DataTypes.DECIMAL(38, 18))
			.field("eee", DataTypes.TIMESTAMP(3))
			.build();

	public JdbcTableFactoryTestBase(String connectorType, String urlPrefix) {
		this.connectorType = connectorType;
		this.urlPrefix = urlPrefix;
	}

	@Test
	public void testFindAndCreateJdbcTableSource() {
		DynamicTableSource source = createTableSource(schema, getBasicOptions());
		// The summary must be "JDBC:" plus the connector type; for example, a connectorType of
		// "foo" expects "JDBC:foo".
		assertEquals(source.asSummaryString(), "JDBC:" + connectorType);
	}

	@Test
	public void testFindAndCreateJdbcTableSink() {
		DynamicTableSink sink = createTableSink(schema, getBasicOptions());
		assertEquals(sink.asSummaryString(), "JDBC:" + connectorType);
	}

	@Test(expected = ValidationException.class)
	public void testMissingURL() {
		Map<String, String> options = getBasicOptions();
		// A missing url is checked through the source path, while a missing tableName is checked
		// through the sink path.
		options.remove("url");
		createTableSource(schema, options);
	}

	@Test(expected = ValidationException.class)
	public void testMissingTableName() {
		Map<String, String> options = getBasicOptions();
		options.remove("tableName");
		createTableSink(schema, options);
	}

	@Test(expected = ValidationException.class)
	public void testInvalidURL() {
		Map<String, String> options = getBasicOptions();
		// Replacing the URL with an unrecognized JDBC scheme must be rejected at sink creation.
		options.put("url", "jdbc:invalid://127.0.0.1:3306/test");
		createTableSink(schema, options);
	}

	@Test(expected = ValidationException.class)
	public void testInvalidMaxTries() {
		Map<String, String> options = getBasicOptions();
		// A negative retry count must fail validation.
		options.put(VervericaJdbcValidator.MAX_RETRIES.key(), "-1");
		createTableSink(schema, options);
	}

	@Test
	public void testInvalidLookupOptions() {
		// If creation succeeds, fail() throws an AssertionError, which the catch also receives.
		// assertTrue then fails because that error is not a ValidationException, so a missing
		// exception still fails the test. Each block builds fresh options, so the cases stay
		// independent.
		try {
			Map<String, String> options = getBasicOptions();
			options.put(VervericaJdbcValidator.LOOKUP_CACHE_STRATEGY.key(), "invalid");
			createTableSource(schema, options);
			fail("exception expected");
		} catch (Throwable t) {
			assertTrue(t instanceof ValidationException);
		}

		try {
			Map<String, String> options = getBasicOptions();
			// A negative maximum row count is rejected under the LRU strategy.
			options.put(VervericaJdbcValidator.LOOKUP_CACHE_STRATEGY.key(), "LRU");
			options.put(VervericaJdbcValidator.LOOKUP_CACHE_MAX_ROWS.key(), "-1");
			createTableSource(schema, options);
			fail("exception expected");
		} catch (Throwable t) {
			assertTrue(t instanceof ValidationException);
		}

		try {
			Map<String, String> options = getBasicOptions();
			options.put(VervericaJdbcValidator.LOOKUP_CACHE_STRATEGY.key(), "LRU");
			// A negative TTL is rejected under LRU.
			options.put(VervericaJdbcValidator.LOOKUP_CACHE_TTL.key(), "-1");
			createTableSource(schema, options);
			fail("exception expected");
		} catch (Throwable t) {
			assertTrue(t instanceof ValidationException);
		}

		try {
			Map<String, String> options = getBasicOptions();
			options.put(VervericaJdbcValidator.LOOKUP_CACHE_STRATEGY.key(), "ALL");
			// A negative TTL is also rejected under the ALL strategy.
			options.put(VervericaJdbcValidator.LOOKUP_CACHE_TTL.key(), "-1");
			createTableSource(schema, options);
			fail("exception expected");
		} catch (Throwable t) {
			assertTrue(t instanceof ValidationException);
		}
	}

	@Test
	public void testInvalidSinkOptions() {
		// Uses the same try, fail and catch pattern as the lookup cases, applied to the sink
		// buffer options.
		try {
			Map<String, String> options = getBasicOptions();
			options.put(VervericaJdbcValidator.SINK_BUFFER_FLUSH_MAX_ROWS.key(), "-1");
			createTableSink(schema, options);
			fail("exception expected");
		} catch (Throwable t) {
			assertTrue(t instanceof ValidationException);
		}

		try {
			Map<String, String> options = getBasicOptions();
			options.put(VervericaJdbcValidator.SINK_BUFFER_FLUSH_INTERVAL.key(), "-1");
			createTableSink(schema, options);
			fail("exception expected");
		} catch (Throwable t) {
			assertTrue(t instanceof ValidationException);
		}
	}

	/**
	 * Returns a new mutable HashMap on each call, so a test can remove or overwrite entries
	 * without affecting other tests.
	 */
	private Map<String, String> getBasicOptions() {
		Map<String, String> options = new HashMap<>();
		options.put("connector", connectorType);
		options.put("url", urlPrefix + "//127.0.0.1:3306/test");
		options.put("userName", "user");
		options.put("password", "pass");
		options.put("tableName", "table");
		return options;
	}

	private static DynamicTableSource createTableSource(TableSchema schema, Map<String, String> options) {
		// The catalog argument is null and the table is marked non-temporary by the final false.
		// The thread's context class loader is used for factory discovery. ResolvedSchema.physical
		// turns the same schema's names and types into physical columns.
		return FactoryUtil.createTableSource(
			null,
			ObjectIdentifier.of("default", "default", "t1"),
			new ResolvedCatalogTable(new CatalogTableImpl(schema, options, "mock source"), ResolvedSchema.physical(schema.getFieldNames(), schema.getFieldDataTypes())),
			new Configuration(),
			Thread.currentThread().getContextClassLoader(),
			false);
	}

	private static DynamicTableSink createTableSink(TableSchema schema, Map<String, String> options) {
		// Mirrors createTableSource but resolves a sink factory, with the description "mock sink".
		return FactoryUtil.createTableSink(
			null,
			ObjectIdentifier.of("default", "default", "t1"),
			new ResolvedCatalogTable(new CatalogTableImpl(schema, options, "mock sink"), ResolvedSchema.physical(schema.getFieldNames(), schema.getFieldDataTypes())),
			new Configuration(),
			Thread.currentThread().getContextClassLoader(),
			false);
	}
}
