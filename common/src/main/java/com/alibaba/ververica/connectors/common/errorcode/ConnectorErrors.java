package com.alibaba.ververica.connectors.common.errorcode;

/** The messages of the connectors' errors. */
public enum ConnectorErrors {
    INST;

    public String tableDDLConfigError(String tableName, String configKey) {
        return String.format("Table '%s' has an invalid value for the option '%s'.", tableName, configKey);
    }

    public String otsAttributeKeysError(String tableName, String columnName) {
        return String.format("Table '%s' has no attribute column '%s'.", tableName, columnName);
    }

    public String otsPrimaryKeyError(String tableName, String columnName) {
        return String.format("Table '%s' has no primary key column '%s'.", tableName, columnName);
    }

    public String otsPkIsNullError(String tableName, String columnName) {
        return String.format("The primary key column '%s' of table '%s' can't be null.", columnName, tableName);
    }
}
