/*
 * Abstract integration-test base that writes fifteen fixed tuples through Flink's JdbcSink into a
 * freshly created table and then checks what the table holds. The constructor picks a randomly
 * suffixed table name. before() drops any leftover copy of that table and creates it, with or
 * without a primary key. After each test, clearOutputTable drops it again. Subclasses supply the
 * connection settings, an insert template with a format slot for the table name and three
 * statement parameters, and the rows expected afterwards.
 */
package com.alibaba.ververica.connectors.jdbc.base;

import com.alibaba.ververica.connectors.jdbc.util.JdbcTestUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.connector.jdbc.JdbcConnectionOptions;
import org.apache.flink.connector.jdbc.JdbcSink;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.types.Row;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * basic test for JdbcSinkFunction Implementations.
 */
public abstract class JdbcSinkFunctionITCaseBase {
	protected final String outputTable;

	protected final String url;
	protected final String userName;
	protected final String password;
	protected final String driverClass;

	protected final boolean hasPrimaryKey;
	protected final String insertTemplate;
	protected final Row[] expectResult;

	public JdbcSinkFunctionITCaseBase(
		String url,
		String userName,
		String password,
		String driverClass,
		boolean hasPrimaryKey,
		String insertTemplate,
		Row[] expectResult
	) {
		this.url = url;
		this.userName = userName;
		this.password = password;
		this.driverClass = driverClass;

		this.insertTemplate = insertTemplate;
		this.hasPrimaryKey = hasPrimaryKey;
		this.expectResult = expectResult;

		// Sixteen random letters give each test instance its own table name, so runs against the
		// same database do not share a table.
		String postfix = RandomStringUtils.randomAlphabetic(16);
		this.outputTable = "sinkFunctionTest_" + postfix;
	}

	/**
	 * There are only five distinct num values (1 to 5, appearing 1, 2, 3, 4 and 5 times), so with
	 * a primary key on num most rows collide on the key. expectResult has to reflect how
	 * insertTemplate handles those duplicates.
	 */
	public static List<Tuple3<Integer, Long, String>> get3TupleData() {
		List<Tuple3<Integer, Long, String>> data = new ArrayList<>();

		data.add(new Tuple3<>(1, 1L, "Comment#1"));
		data.add(new Tuple3<>(2, 2L, "Comment#2"));
		data.add(new Tuple3<>(3, 2L, "Comment#3"));
		data.add(new Tuple3<>(4, 3L, "Comment#4"));
		data.add(new Tuple3<>(5, 3L, "Comment#5"));
		data.add(new Tuple3<>(6, 3L, "Comment#6"));
		data.add(new Tuple3<>(7, 4L, "Comment#7"));
		data.add(new Tuple3<>(8, 4L, "Comment#8"));
		data.add(new Tuple3<>(9, 4L, "Comment#9"));
		data.add(new Tuple3<>(10, 4L, "Comment#10"));
		data.add(new Tuple3<>(11, 5L, "Comment#11"));
		data.add(new Tuple3<>(12, 5L, "Comment#12"));
		data.add(new Tuple3<>(13, 5L, "Comment#13"));
		data.add(new Tuple3<>(14, 5L, "Comment#14"));
		data.add(new Tuple3<>(15, 5L, "Comment#15"));
		return data;
	}

	@Before
	public void before() throws Exception {
		// Dropping first means a table left by an earlier failed run cannot make the CREATE fail.
		clearOutputTable();
		// Loading the driver class makes it available to DriverManager before the connection is
		// opened.
		Class.forName(driverClass);
		try (
			Connection conn = DriverManager.getConnection(url, userName, password);
			Statement stat = conn.createStatement()) {
			stat.executeUpdate(getCreateTableSql(outputTable, hasPrimaryKey));
		}
	}

	/**
	 * The key, when present, is on num and not on id. The method is protected, so subclasses can
	 * override it with their own DDL.
	 */
	protected String getCreateTableSql(String tableName, boolean hasPrimaryKey) {
		if (hasPrimaryKey) {
			return "CREATE TABLE " + tableName +
				" (id INT NOT NULL DEFAULT 0," +
				"num BIGINT NOT NULL DEFAULT 0," +
				"text VARCHAR(30) NOT NULL," +
				"PRIMARY KEY (num))";
		} else {
			return "CREATE TABLE " + tableName +
				" (id INT NOT NULL DEFAULT 0," +
				"num BIGINT NOT NULL DEFAULT 0," +
				"text VARCHAR(30) NOT NULL)";
		}
	}

	/**
	 * An SQLException, such as the table not existing, is swallowed so cleanup never fails the
	 * test. A ClassNotFoundException from loading the driver still propagates.
	 */
	@After
	public void clearOutputTable() throws Exception {
		Class.forName(driverClass);
		try (
			Connection conn = DriverManager.getConnection(url, userName, password);
			Statement stat = conn.createStatement()) {
			stat.execute("DROP TABLE " + outputTable);
		} catch (SQLException e) {
			//ignore
		}
	}

	@Test
	public void testInsert() throws Exception {
		StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
		// With no restarts, a failed write makes env.execute() throw instead of retrying. With a
		// parallelism of 1, a single sink instance receives the collection.
		env.setRestartStrategy(RestartStrategies.noRestart());
		env.setParallelism(1);

		env.fromCollection(get3TupleData())
			.addSink(
				JdbcSink.sink(
					String.format(insertTemplate, outputTable),
					(ps, tuple3) -> {
						// Parameter indexes 1 to 3 bind f0, f1 and f2 to the template's
						// placeholders in that order.
						ps.setInt(1, tuple3.f0);
						ps.setLong(2, tuple3.f1);
						ps.setString(3, tuple3.f2);
					},
					new JdbcConnectionOptions.JdbcConnectionOptionsBuilder()
						.withUrl(url)
						.withUsername(userName)
						.withPassword(password)
						.withDriverName(driverClass)
						.build())
			);

		env.execute();

		// Each expected Row is compared in its toString form against the id, num and text columns,
		// with 60 * 1000 = 60000 passed as the timeout.
		JdbcTestUtil.checkResultWithTimeout(
			Arrays.stream(expectResult).map(Row::toString).toArray(String[]::new),
			outputTable,
			new String[]{"id", "num", "text"},
			url,
			userName,
			password,
			60 * 1000
		);
	}
}
