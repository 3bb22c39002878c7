package org.apache.flink.table.factories;

/** Stand-in for CannotMigrateException, a type that a vendor fork of Apache Flink adds: the options of a snapshot can't be migrated to a table's options. */
public class CannotMigrateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CannotMigrateException(String message) {
        super(message);
    }
}
