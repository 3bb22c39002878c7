package com.alibaba.ververica.connectors.jdbc.base;

/** Runs {@link JdbcTableFactoryTestBase} with {@link TestJdbcTableFactory} for MySQL urls. */
public class JdbcTableFactoryTest extends JdbcTableFactoryTestBase {

    public JdbcTableFactoryTest() {
        super(TestJdbcTableFactory.IDENTIFIER, "jdbc:mysql:");
    }
}
