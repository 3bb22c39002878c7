package com.alibaba.ververica.connectors.common.table;

import org.apache.flink.table.factories.CannotMigrateException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Migrates the options that a job's snapshot kept to the options that its upgrade sets. */
public class TableUpgradeUtils {

    /**
     * The snapshot's options changed by the new ones; fails when the new options give one of the
     * keys that may not change another value.
     */
    public static Map<String, String> checkAndMigrateOptions(
            Set<String> notAllowedChangedKeys, Map<String, String> snapshotOptions, Map<String, String> newOptions)
            throws CannotMigrateException {
        for (String key : notAllowedChangedKeys) {
            if (newOptions.containsKey(key) && !Objects.equals(snapshotOptions.get(key), newOptions.get(key))) {
                throw new CannotMigrateException(String.format(
                        "Can not change option '%s' from '%s' to '%s'.",
                        key, snapshotOptions.get(key), newOptions.get(key)));
            }
        }
        Map<String, String> migrated = new HashMap<>(snapshotOptions);
        migrated.putAll(newOptions);
        return migrated;
    }
}
