/*
 * Exposes Flink's black-hole table sink, which discards written rows, under the connector
 * identifier "preview".
 */
package com.alibaba.ververica.connectors.preview;

import org.apache.flink.connector.blackhole.table.BlackHoleTableSinkFactory;

/** Preview table sink factory. */
public class PreviewTableSinkFactory extends BlackHoleTableSinkFactory {

    @Override
    public String factoryIdentifier() {
        // Tables declared with 'connector' = 'preview' resolve to this factory.
        return "preview";
    }
}
