package org.apache.flink.table.factories;

/** Stand-in for CannotSnapshotException, a type that a vendor fork of Apache Flink adds: the options of a table can't be kept in a snapshot. */
public class CannotSnapshotException extends Exception {

    private static final long serialVersionUID = 1L;

    public CannotSnapshotException(String message) {
        super(message);
    }
}
