package org.apache.flink.table.connector.source;

import java.io.Serializable;

/**
 * Stand-in for KeyGroupPruner, a type that a vendor fork of Apache Flink adds: what a lookup
 * source is handed to prune the keys it caches. Apache Flink's planner never hands one over.
 *
 * @param <T> the type of the keys
 */
public interface KeyGroupPruner<T> extends Serializable {}
