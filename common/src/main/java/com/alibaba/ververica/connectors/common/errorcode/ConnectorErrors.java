/*
 * Builds the text of the connectors' error messages: each method puts its arguments into a fixed
 * English sentence and returns it without throwing, leaving the caller to raise it.
 */
package com.alibaba.ververica.connectors.common.errorcode;

/** The messages of the connectors' errors. */
public enum ConnectorErrors {
    /**
     * The only constant, so every message is reached as ConnectorErrors.INST.
     */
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

    /**
     * The column comes first in the sentence, so otsPkIsNullError("t", "id") gives "The primary
     * key column 'id' of table 't' can't be null."
     */
    public String otsPkIsNullError(String tableName, String columnName) {
        return String.format("The primary key column '%s' of table '%s' can't be null.", columnName, tableName);
    }

    public String mqConnectError() {
        return "Failed to connect to the message queue.";
    }

    /**
     * The attempt count arrives as text and is inserted as is; the detail follows the sentence
     * after a space.
     */
    public String mqWriteError(String retryTimes, String detail) {
        return String.format("Failed to write to the message queue after %s attempts. %s", retryTimes, detail);
    }

    public String mqStartConsumerError(String detail) {
        return String.format("Failed to start the message queue consumer: %s", detail);
    }

    public String mqUnsupportedConsumerModeError() {
        return "The consumer mode is not supported; only PULL is.";
    }

    public String sourceGetPartitionError(String topic) {
        return String.format("Failed to get the partitions of '%s'.", topic);
    }

    /**
     * Counts are passed as strings, e.g. ("reader-1", "4", "6") gives "The partition count of
     * reader-1 changed from 4 to 6; ...".
     */
    public String sourcePartitionChangeFailOverRecoryError(String reader, String oldCount, String newCount) {
        return String.format(
                "The partition count of %s changed from %s to %s; restart the job with the parallelism adjusted.",
                reader, oldCount, newCount);
    }
}
