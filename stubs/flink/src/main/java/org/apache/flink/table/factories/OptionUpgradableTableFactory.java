package org.apache.flink.table.factories;

import org.apache.flink.table.connector.OptionSnapshot;

import java.util.Map;

/**
 * Stand-in for OptionUpgradableTableFactory, a type that a vendor fork of Apache Flink adds: a
 * table factory that keeps the options of a job's tables in a snapshot and migrates them to the
 * tables' options when the job is upgraded. Apache Flink never calls it.
 */
public interface OptionUpgradableTableFactory extends DynamicTableFactory {

    OptionSnapshot snapshotOptions(UpgradeContext context) throws CannotSnapshotException;

    Map<String, String> migrateOptions(UpgradeContext context, OptionSnapshot snapshot)
            throws CannotMigrateException;

    /** Whether the table is read or written. */
    enum TableType {
        SOURCE,
        SINK
    }

    /** The table being upgraded: its options now, and the enrichment options that change them. */
    interface UpgradeContext extends DynamicTableFactory.Context {

        TableType getTableType();
    }
}
