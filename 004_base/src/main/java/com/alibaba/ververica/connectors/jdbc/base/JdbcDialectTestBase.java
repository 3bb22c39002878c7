/*
 * Abstract JUnit base that checks the SQL text a JdbcDialect generates against expected statements
 * supplied by a subclass constructor. The constructor stores the dialect, table name, field arrays
 * and expected strings once, and every test reads them. Each test calls one dialect method with
 * the shared table name and the relevant field array, then compares the result with the matching
 * expected statement. A null expected statement skips that test's assertion, so a subclass can
 * leave out statements its dialect does not produce.
 */
package com.alibaba.ververica.connectors.jdbc.base;

import javax.annotation.Nullable;

import org.apache.flink.connector.jdbc.dialect.JdbcDialect;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * basic test of jdbc dialects.
 */

public abstract class JdbcDialectTestBase {
	protected JdbcDialect dialect;
	protected String tableName;
	protected String[] fieldNames;
	protected String[] conditionFields;
	/**
	 * uniqueKeyFields is read only by the upsert test, while conditionFields feeds the exists,
	 * update, delete and select tests.
	 */
	protected String[] uniqueKeyFields;
	protected String[] selectFileds;
	/**
	 * Each expected statement may be null, which makes its test pass without calling the dialect.
	 */
	protected String upsertStatement;
	protected String existsStatement;
	protected String insertStatement;
	protected String updateStatement;
	protected String deleteStatement;
	protected String selectStatement;

	public JdbcDialectTestBase(
		JdbcDialect dialect,
		String tableName,
		String[] fieldNames,
		String[] conditionFields,
		String[] uniqueKeyFields,
		String[] selectFileds,
		@Nullable String upsertStatement,
		@Nullable String existsStatement,
		@Nullable String insertStatement,
		@Nullable String updateStatement,
		@Nullable String deleteStatement,
		@Nullable String selectStatement
	) {
		this.dialect = dialect;
		this.tableName = tableName;
		this.fieldNames = fieldNames;
		this.conditionFields = conditionFields;
		this.uniqueKeyFields = uniqueKeyFields;
		this.selectFileds = selectFileds;
		this.upsertStatement = upsertStatement;
		this.existsStatement = existsStatement;
		this.insertStatement = insertStatement;
		this.updateStatement = updateStatement;
		this.deleteStatement = deleteStatement;
		this.selectStatement = selectStatement;
	}

	@Test
	public void testGetUpsertStatement() {
		if (upsertStatement != null) {
			// getUpsertStatement returns an Optional, and get() throws NoSuchElementException if
			// the dialect gives an empty one while an expected upsert was supplied.
			assertEquals(dialect.getUpsertStatement(tableName, fieldNames, uniqueKeyFields).get(), upsertStatement);
		}
	}

	@Test
	public void testGetRowExistsStatement() {
		if (existsStatement != null) {
			assertEquals(dialect.getRowExistsStatement(tableName, conditionFields), existsStatement);
		}
	}

	@Test
	public void testGetInsertIntoStatement() {
		if (insertStatement != null) {
			assertEquals(dialect.getInsertIntoStatement(tableName, fieldNames), insertStatement);
		}
	}

	@Test
	public void testGetUpdateStatement() {
		if (updateStatement != null) {
			assertEquals(dialect.getUpdateStatement(tableName, fieldNames, conditionFields), updateStatement);
		}
	}

	@Test
	public void testGetDeleteStatement() {
		if (deleteStatement != null) {
			assertEquals(dialect.getDeleteStatement(tableName, conditionFields), deleteStatement);
		}
	}

	@Test
	public void testGetSelectFromStatement() {
		if (selectStatement != null) {
			// selectFileds supplies the selected columns and conditionFields the filter columns.
			assertEquals(
				dialect.getSelectFromStatement(tableName, selectFileds, conditionFields),
				selectStatement);
		}
	}
}
