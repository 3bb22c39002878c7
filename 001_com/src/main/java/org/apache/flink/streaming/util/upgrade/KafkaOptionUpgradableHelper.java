/*
 * Captures a Kafka table's options as a versioned snapshot and later turns such a snapshot back
 * into table options. snapshotOptions strips the format options from the catalog options, stamps
 * the version, drops the JAAS config entry and then adds format snapshots, chosen by table type:
 * deserialization formats for sources and serialization formats for every other type.
 * migrateOptions requires the stored version to match, strips format options again, passes the
 * fixed set of unchangeable keys to TableUpgradeUtils with the enrichment options, and then adds
 * migrated formats in the same way. Each public call builds its own OptionMigrateHelper from the
 * given factory and context.
 */
package org.apache.flink.streaming.util.upgrade;

import com.alibaba.ververica.connectors.common.table.TableUpgradeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorForkOptions;
import org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorOptions;
import org.apache.flink.table.connector.OptionSnapshot;
import org.apache.flink.table.factories.CannotMigrateException;
import org.apache.flink.table.factories.CannotSnapshotException;
import org.apache.flink.table.factories.DeserializationFormatFactory;
import org.apache.flink.table.factories.FactoryForkUtil;
import org.apache.flink.table.factories.FactoryForkUtil.OptionMigrateHelper;
import org.apache.flink.table.factories.OptionUpgradableTableFactory;
import org.apache.flink.table.factories.OptionUpgradableTableFactory.UpgradeContext;
import org.apache.flink.table.factories.SerializationFormatFactory;

import static org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorOptions.KEY_FORMAT;
import static org.apache.flink.streaming.connectors.kafka.table.KafkaConnectorOptions.VALUE_FORMAT;
import static org.apache.flink.table.factories.FactoryUtil.FORMAT;
import static org.apache.flink.table.factories.FactoryUtil.PROPERTY_VERSION;

/**
 * A helper which is used for snapshot the options and migrate the snapshot to current table options
 * option.
 */
public abstract class KafkaOptionUpgradableHelper {

    /**
     * Written as the string "1" under PROPERTY_VERSION; migrateOptions rejects any snapshot
     * holding another value, such as "2", or no value at all.
     */
    private static final int CURRENT_SNAPSHOT_VERSION = 1;

    /**
     * Builds the snapshot from the catalog table's options, so the format entries in the result
     * come only from the helper's format snapshots, not from the raw options.
     */
    public static OptionSnapshot snapshotOptions(
            UpgradeContext context, OptionUpgradableTableFactory factory)
            throws CannotSnapshotException {
        OptionMigrateHelper helper = FactoryForkUtil.createOptionMigrateHelper(factory, context);
        Map<String, String> snapshot =
                helper.removeFormatOptions(
                        context.getCatalogTable().getOptions(),
                        FORMAT,
                        KafkaConnectorOptions.KEY_FORMAT,
                        KafkaConnectorOptions.VALUE_FORMAT);

        snapshot.put(PROPERTY_VERSION.key(), String.valueOf(CURRENT_SNAPSHOT_VERSION));
        // Removing this key keeps the JAAS config entry out of the stored snapshot map.
        snapshot.remove("properties.sasl.jaas.config");

        // Any table type other than SOURCE takes the encoding branch, so only sources snapshot
        // deserialization formats.
        if (context.getTableType() == OptionUpgradableTableFactory.TableType.SOURCE) {
            snapshot.putAll(snapshotDecodingFormat(helper));
        } else {
            snapshot.putAll(snapshotEncodingFormat(helper));
        }
        return new OptionSnapshot(snapshot);
    }

    /**
     * Reverses snapshotOptions and returns the options for the current table, or throws
     * CannotMigrateException when the snapshot version differs.
     */
    public static Map<String, String> migrateOptions(
            UpgradeContext context, OptionSnapshot snapshot, OptionUpgradableTableFactory factory)
            throws CannotMigrateException {
        OptionMigrateHelper helper = FactoryForkUtil.createOptionMigrateHelper(factory, context);
        Map<String, String> mergedConfig = snapshot.getOptions();

        // The constant is compared with the stored value rather than the reverse, so a missing
        // version yields null, fails the check and is reported as "null" in the message.
        if (!String.valueOf(CURRENT_SNAPSHOT_VERSION)
                .equals(mergedConfig.get(PROPERTY_VERSION.key()))) {
            throw new CannotMigrateException(
                    String.format(
                            "Can not migrate connector because its snapshot version is %s and "
                                    + "current version is %s.",
                            mergedConfig.get(PROPERTY_VERSION.key()), CURRENT_SNAPSHOT_VERSION));
        } else {
            // The version key is dropped so it does not pass into the option check or the returned
            // options.
            mergedConfig.remove(PROPERTY_VERSION.key());
        }

        // The enrichment options from the helper serve as the new options that the snapshot is
        // checked and merged against.
        Map<String, String> newOptions = helper.getEnrichmentOptions().toMap();

        // check not allowed changed options and migrate options
        mergedConfig =
                helper.removeFormatOptions(
                        mergedConfig, FORMAT, KEY_FORMAT, KafkaConnectorOptions.VALUE_FORMAT);

        // The keys from notAllowedChangedOptions, the snapshot options without formats and the
        // enrichment options go to TableUpgradeUtils, and its result replaces mergedConfig.
        mergedConfig =
                TableUpgradeUtils.checkAndMigrateOptions(
                        notAllowedChangedOptions(), mergedConfig, newOptions);

        // Format entries are added last, so on a duplicate key they overwrite what the option
        // check produced.
        if (context.getTableType() == OptionUpgradableTableFactory.TableType.SOURCE) {
            mergedConfig.putAll(migrateDecodingFormat(helper, snapshot));
        } else {
            mergedConfig.putAll(migrateEncodingFormat(helper, snapshot));
        }
        return mergedConfig;
    }

    /**
     * Snapshots the key format only when one is set; the value format is always snapshotted, taken
     * from FORMAT when it is set and otherwise from VALUE_FORMAT. With key and value formats both
     * set and FORMAT unset, two format snapshots are merged into one map.
     */
    private static Map<String, String> snapshotDecodingFormat(OptionMigrateHelper helper)
            throws CannotSnapshotException {
        ReadableConfig options = helper.getOptions();

        Map<String, String> snapshot = new HashMap<>();
        if (options.getOptional(KafkaConnectorOptions.KEY_FORMAT).isPresent()) {
            snapshot.putAll(
                    helper.snapshotFormat(
                            DeserializationFormatFactory.class, KafkaConnectorOptions.KEY_FORMAT));
        }

        snapshot.putAll(
                helper.snapshotFormat(
                        DeserializationFormatFactory.class,
                        options.getOptional(FORMAT).isPresent()
                                ? FORMAT
                                : KafkaConnectorOptions.VALUE_FORMAT));

        return snapshot;
    }

    /**
     * Mirrors snapshotDecodingFormat for sinks, using SerializationFormatFactory for the same key
     * and value choice.
     */
    private static Map<String, String> snapshotEncodingFormat(OptionMigrateHelper helper)
            throws CannotSnapshotException {
        ReadableConfig options = helper.getOptions();

        Map<String, String> snapshot = new HashMap<>();
        if (options.getOptional(KEY_FORMAT).isPresent()) {
            snapshot.putAll(
                    helper.snapshotFormat(
                            SerializationFormatFactory.class, KafkaConnectorOptions.KEY_FORMAT));
        }

        snapshot.putAll(
                helper.snapshotFormat(
                        SerializationFormatFactory.class,
                        options.getOptional(FORMAT).isPresent()
                                ? FORMAT
                                : KafkaConnectorOptions.VALUE_FORMAT));

        return snapshot;
    }

    /**
     * Rebuilds decoding format options from the snapshot, making the same key and value choices as
     * snapshotDecodingFormat.
     */
    private static Map<String, String> migrateDecodingFormat(
            OptionMigrateHelper helper, OptionSnapshot snapshot) throws CannotMigrateException {
        ReadableConfig options = helper.getOptions();

        Map<String, String> mergedConfig = new HashMap<>();
        // The key format is migrated only when the current options configure one, as in
        // snapshotDecodingFormat.
        if (options.getOptional(KEY_FORMAT).isPresent()) {
            mergedConfig.putAll(
                    helper.migrateFormat(
                            DeserializationFormatFactory.class, KEY_FORMAT, snapshot));
        }
        // The choice between FORMAT and VALUE_FORMAT is read from the current options, not the
        // snapshot, so it must agree with the option used when the snapshot was taken.
        mergedConfig.putAll(
                helper.migrateFormat(
                        DeserializationFormatFactory.class,
                        options.getOptional(FORMAT).isPresent() ? FORMAT : VALUE_FORMAT,
                        snapshot));

        return mergedConfig;
    }

    /**
     * Mirrors migrateDecodingFormat for sinks, using SerializationFormatFactory, and likewise
     * picks the key and value options from the current options.
     */
    private static Map<String, String> migrateEncodingFormat(
            OptionMigrateHelper helper, OptionSnapshot snapshot) throws CannotMigrateException {
        ReadableConfig options = helper.getOptions();

        Map<String, String> mergedConfig = new HashMap<>();
        if (options.getOptional(KEY_FORMAT).isPresent()) {
            mergedConfig.putAll(
                    helper.migrateFormat(
                            SerializationFormatFactory.class, KEY_FORMAT, snapshot));
        }

        mergedConfig.putAll(
                helper.migrateFormat(
                        SerializationFormatFactory.class,
                        options.getOptional(FORMAT).isPresent() ? FORMAT : VALUE_FORMAT,
                        snapshot));

        return mergedConfig;
    }

    /**
     * Returns the keys of the options passed to the upgrade check as not allowed to change; the
     * set is rebuilt on each call.
     */
    private static Set<String> notAllowedChangedOptions() {
        return Stream.of(
                        KafkaConnectorOptions.PROPS_BOOTSTRAP_SERVERS,
                        KafkaConnectorOptions.TOPIC,
                        KafkaConnectorOptions.TOPIC_PATTERN,
                        KafkaConnectorOptions.KEY_FIELDS,
                        KafkaConnectorOptions.KEY_FIELDS_PREFIX,
                        KafkaConnectorForkOptions.SCAN_HEADER_FILTER,
                        KafkaConnectorOptions.DELIVERY_GUARANTEE,
                        KafkaConnectorOptions.SCAN_BOUNDED_MODE,
                        KafkaConnectorOptions.SCAN_STARTUP_SPECIFIC_OFFSETS,
                        KafkaConnectorOptions.SCAN_STARTUP_TIMESTAMP_MILLIS,
                        KafkaConnectorOptions.SINK_PARTITIONER)
                .map(ConfigOption::key)
                .collect(Collectors.toSet());
    }
}
