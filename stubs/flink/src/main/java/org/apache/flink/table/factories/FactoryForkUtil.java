package org.apache.flink.table.factories;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.connector.OptionSnapshot;
import org.apache.flink.table.factories.OptionUpgradableTableFactory.UpgradeContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FactoryUtil.createOptionMigrateHelper and FactoryUtil.OptionMigrateHelper, members
 * that a vendor fork of Apache Flink adds to FactoryUtil: what an {@link
 * OptionUpgradableTableFactory} snapshots and migrates options with.
 */
public class FactoryForkUtil {

    public static OptionMigrateHelper createOptionMigrateHelper(
            OptionUpgradableTableFactory factory, UpgradeContext context) {
        return new OptionMigrateHelper(context);
    }

    /**
     * The options of the table being upgraded. A format's options are those whose keys start with
     * its prefix, see {@link FactoryUtil#getFormatPrefix}.
     */
    public static class OptionMigrateHelper {

        private final UpgradeContext context;

        OptionMigrateHelper(UpgradeContext context) {
            this.context = context;
        }

        /** The table's options now. */
        public ReadableConfig getOptions() {
            return Configuration.fromMap(context.getCatalogTable().getOptions());
        }

        /** The options that the upgrade sets. */
        public Configuration getEnrichmentOptions() {
            return Configuration.fromMap(context.getEnrichmentOptions());
        }

        /** A copy of the options without the options of the formats that they name. */
        @SafeVarargs
        public final Map<String, String> removeFormatOptions(
                Map<String, String> options, ConfigOption<String>... formatOptions) {
            Map<String, String> result = new HashMap<>(options);
            for (ConfigOption<String> formatOption : formatOptions) {
                String format = options.get(formatOption.key());
                if (format != null) {
                    String prefix = FactoryUtil.getFormatPrefix(formatOption, format);
                    result.keySet().removeIf(key -> key.startsWith(prefix));
                }
            }
            return result;
        }

        /** The format that the table's option names, and its options; the format must be known. */
        public Map<String, String> snapshotFormat(
                Class<? extends Factory> factoryClass, ConfigOption<String> formatOption)
                throws CannotSnapshotException {
            String format = getOptions().get(formatOption);
            try {
                FactoryUtil.discoverFactory(context.getClassLoader(), factoryClass, format);
            } catch (RuntimeException e) {
                throw new CannotSnapshotException(String.format(
                        "Can not snapshot the format '%s' of option '%s': %s", format, formatOption.key(), e.getMessage()));
            }
            return formatOptions(context.getCatalogTable().getOptions(), formatOption, format);
        }

        /**
         * The snapshot's options of the format that the table's option names, changed by the
         * table's options of that format, then by the upgrade's; none when the table names no
         * format there. The format must be the snapshot's, and known.
         */
        public Map<String, String> migrateFormat(
                Class<? extends Factory> factoryClass, ConfigOption<String> formatOption, OptionSnapshot snapshot)
                throws CannotMigrateException {
            String format = getOptions().getOptional(formatOption).orElse(null);
            if (format == null) {
                return new HashMap<>();
            }
            String snapshotFormat = snapshot.getOptions().get(formatOption.key());
            if (snapshotFormat != null && !snapshotFormat.equals(format)) {
                throw new CannotMigrateException(String.format(
                        "Can not migrate option '%s' from format '%s' to format '%s'.",
                        formatOption.key(), snapshotFormat, format));
            }
            try {
                FactoryUtil.discoverFactory(context.getClassLoader(), factoryClass, format);
            } catch (RuntimeException e) {
                throw new CannotMigrateException(String.format(
                        "Can not migrate the format '%s' of option '%s': %s", format, formatOption.key(), e.getMessage()));
            }
            Map<String, String> migrated = formatOptions(snapshot.getOptions(), formatOption, format);
            migrated.putAll(formatOptions(context.getCatalogTable().getOptions(), formatOption, format));
            migrated.putAll(formatOptions(context.getEnrichmentOptions(), formatOption, format));
            return migrated;
        }

        private static Map<String, String> formatOptions(
                Map<String, String> options, ConfigOption<String> formatOption, String format) {
            String prefix = FactoryUtil.getFormatPrefix(formatOption, format);
            Map<String, String> result = new HashMap<>();
            result.put(formatOption.key(), format);
            options.forEach((key, value) -> {
                if (key.startsWith(prefix)) {
                    result.put(key, value);
                }
            });
            return result;
        }
    }
}
