/*
 * Feeds JdbcDialectTestBase the MySQL dialect with a users table of id, name and score, and the
 * exact statements that dialect must generate. Every table and column name is back-quoted.
 */
package com.alibaba.ververica.connectors.jdbc.base;

import org.apache.flink.connector.jdbc.databases.mysql.dialect.MySqlDialect;

/** Runs {@link JdbcDialectTestBase} for Apache's MySQL dialect. */
public class MySqlDialectTest extends JdbcDialectTestBase {

    public MySqlDialectTest() {
        super(
                new MySqlDialect(),
                "users",
                new String[] {"id", "name", "score"},
                new String[] {"id"},
                new String[] {"id"},
                new String[] {"name", "score"},
                "INSERT INTO `users`(`id`, `name`, `score`) VALUES (:id, :name, :score) ON DUPLICATE "
                        + "KEY UPDATE `id`=VALUES(`id`), `name`=VALUES(`name`), `score`=VALUES(`score`)",
                "SELECT 1 FROM `users` WHERE `id` = :id",
                "INSERT INTO `users`(`id`, `name`, `score`) VALUES (:id, :name, :score)",
                "UPDATE `users` SET `id` = :id, `name` = :name, `score` = :score WHERE `id` = :id",
                "DELETE FROM `users` WHERE `id` = :id",
                "SELECT `name`, `score` FROM `users` WHERE `id` = :id");
    }
}
