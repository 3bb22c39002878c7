/*
 * Feeds JdbcDialectTestBase the PostgreSQL dialect with the same users table, expecting unquoted
 * identifiers and PostgreSQL's conflict syntax in each generated statement.
 */
package com.alibaba.ververica.connectors.jdbc.base;

import org.apache.flink.connector.jdbc.databases.postgres.dialect.PostgresDialect;

/** Runs {@link JdbcDialectTestBase} for Apache's PostgreSQL dialect. */
public class PostgresDialectTest extends JdbcDialectTestBase {

    public PostgresDialectTest() {
        super(
                new PostgresDialect(),
                "users",
                new String[] {"id", "name", "score"},
                new String[] {"id"},
                new String[] {"id"},
                new String[] {"name", "score"},
                "INSERT INTO users(id, name, score) VALUES (:id, :name, :score) ON CONFLICT (id) "
                        + "DO UPDATE SET id=EXCLUDED.id, name=EXCLUDED.name, score=EXCLUDED.score",
                "SELECT 1 FROM users WHERE id = :id",
                "INSERT INTO users(id, name, score) VALUES (:id, :name, :score)",
                "UPDATE users SET id = :id, name = :name, score = :score WHERE id = :id",
                "DELETE FROM users WHERE id = :id",
                "SELECT name, score FROM users WHERE id = :id");
    }
}
