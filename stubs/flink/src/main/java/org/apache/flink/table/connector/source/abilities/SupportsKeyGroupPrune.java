package org.apache.flink.table.connector.source.abilities;

import org.apache.flink.table.connector.source.KeyGroupPruner;

/**
 * Stand-in for SupportsKeyGroupPrune, an ability that a vendor fork of Apache Flink adds: a lookup
 * source that takes a {@link KeyGroupPruner}. Apache Flink's planner never calls it.
 *
 * @param <T> the type of the keys
 */
public interface SupportsKeyGroupPrune<T> {

    void applyKeyGroupPruner(KeyGroupPruner<T> keyGroupPruner);
}
