/*
 * Checks how the Kafka option helper snapshots a source table's options and later migrates them
 * against a job upgrade's enrichment options. The test takes one snapshot from a context with no
 * enrichment. It then migrates that snapshot under overriding options and checks the merged
 * result. Two cases must be rejected with a CannotMigrateException: a changed topic and a snapshot
 * whose property version is newer. Each context comes from context(), which wraps the same fixed
 * table options.
 */
package org.apache.flink.streaming.util.upgrade;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.OptionSnapshot;
import org.apache.flink.table.factories.CannotMigrateException;
import org.apache.flink.table.factories.OptionUpgradableTableFactory;

import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Snapshots of Kafka tables' options, and their migration when a job is upgraded. */
public class KafkaOptionUpgradableHelperTest {

    /**
     * Options of the catalog table behind every context; the test only reads them and copies them
     * into the expected maps.
     */
    private static final Map<String, String> OPTIONS = new HashMap<>();

    static {
        OPTIONS.put("connector", "kafka");
        OPTIONS.put("topic", "a");
        OPTIONS.put("properties.bootstrap.servers", "127.0.0.1:1");
        OPTIONS.put("properties.sasl.jaas.config", "secret");
        OPTIONS.put("scan.startup.mode", "earliest-offset");
        OPTIONS.put("format", "json");
        OPTIONS.put("json.ignore-parse-errors", "true");
    }

    @Test
    public void testSnapshotAndMigrate() throws Exception {
        // Snapshot taken with no enrichment, so it reflects only the table's own options; the
        // second argument is passed as null throughout.
        OptionSnapshot snapshot = KafkaOptionUpgradableHelper.snapshotOptions(context(Collections.emptyMap()), null);
        Map<String, String> expected = new TreeMap<>(OPTIONS);
        // The expected snapshot is every table option except the JAAS config entry, plus
        // property-version 1.
        expected.remove("properties.sasl.jaas.config");
        expected.put("property-version", "1");
        assertEquals(expected, new TreeMap<>(snapshot.getOptions()));

        // the upgrade's options win, its format's options as well
        Map<String, String> enrichment = new HashMap<>();
        enrichment.put("scan.startup.mode", "latest-offset");
        enrichment.put("json.ignore-parse-errors", "false");
        // The migration starts from a fresh OptionSnapshot over the snapshot's options. Enrichment
        // overrides a connector option (startup mode) and a format option (JSON parse errors)
        // alike.
        Map<String, String> migrated = KafkaOptionUpgradableHelper.migrateOptions(
                context(enrichment), new OptionSnapshot(snapshot.getOptions()), null);
        // The migrated map carries no property-version key; what remains is the snapshot's options
        // with the enrichment laid on top.
        expected.remove("property-version");
        expected.putAll(enrichment);
        assertEquals(expected, new TreeMap<>(migrated));

        // Enrichment that changes the topic from "a" to "b" must be refused, with a message naming
        // the option and both values.
        assertCannotMigrate(Collections.singletonMap("topic", "b"), snapshot.getOptions(),
                "Can not change option 'topic' from 'a' to 'b'.");
        // A copy of the snapshot's options with the version raised to 2, one past the version the
        // snapshot was written with; migrating it must fail.
        Map<String, String> newerSnapshot = new HashMap<>(snapshot.getOptions());
        newerSnapshot.put("property-version", "2");
        assertCannotMigrate(Collections.emptyMap(), newerSnapshot, "its snapshot version is 2");
    }

    /**
     * Passes only when migrateOptions throws CannotMigrateException whose message contains the
     * given text. The AssertionError from fail() is not that type, so it escapes the catch and
     * fails the test.
     */
    private static void assertCannotMigrate(Map<String, String> enrichment, Map<String, String> snapshot, String message) {
        try {
            KafkaOptionUpgradableHelper.migrateOptions(context(enrichment), new OptionSnapshot(snapshot), null);
            fail("the snapshot can't be migrated");
        } catch (CannotMigrateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /** A source table with the options above, upgraded with the enrichment options. */
    private static OptionUpgradableTableFactory.UpgradeContext context(Map<String, String> enrichment) {
        // One physical INT column "a", no table comment, no partition keys, and the shared
        // options.
        ResolvedCatalogTable table = new ResolvedCatalogTable(
                CatalogTable.of(Schema.newBuilder().column("a", DataTypes.INT()).build(), null,
                        Collections.emptyList(), OPTIONS),
                ResolvedSchema.of(Column.physical("a", DataTypes.INT())));
        // A source table identified as c.d.t, not temporary, with the caller's enrichment options
        // and the test's class loader.
        return new OptionUpgradableTableFactory.UpgradeContext() {
            @Override
            public OptionUpgradableTableFactory.TableType getTableType() {
                return OptionUpgradableTableFactory.TableType.SOURCE;
            }

            @Override
            public ObjectIdentifier getObjectIdentifier() {
                return ObjectIdentifier.of("c", "d", "t");
            }

            @Override
            public ResolvedCatalogTable getCatalogTable() {
                return table;
            }

            @Override
            public Map<String, String> getEnrichmentOptions() {
                return enrichment;
            }

            @Override
            public ReadableConfig getConfiguration() {
                // A new, empty configuration on each call, so no session setting affects the
                // helper.
                return new Configuration();
            }

            @Override
            public ClassLoader getClassLoader() {
                return KafkaOptionUpgradableHelperTest.class.getClassLoader();
            }

            @Override
            public boolean isTemporary() {
                return false;
            }
        };
    }
}
