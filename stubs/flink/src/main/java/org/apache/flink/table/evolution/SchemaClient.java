package org.apache.flink.table.evolution;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.SchemaSpec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for SchemaClient, a type that a vendor fork of Apache Flink adds: resolves the schema
 * id of a table's record to its schema. The schemas are registered in this JVM ({@link
 * #register}), where the fork's job would hold them.
 */
public class SchemaClient {

    private static final Map<Tuple2<ObjectPath, Integer>, SchemaSpec> SCHEMAS = new ConcurrentHashMap<>();
    private static final SchemaClient INSTANCE = new SchemaClient();

    private SchemaClient() {}

    /** The client of the task. */
    public static SchemaClient of(RuntimeContext context) {
        return INSTANCE;
    }

    /** Makes the schema known under the id for the table. */
    public static void register(ObjectPath tablePath, int schemaId, SchemaSpec schema) {
        SCHEMAS.put(Tuple2.of(tablePath, schemaId), schema);
    }

    public SchemaSpec getSchemaSpec(ObjectPath tablePath, int schemaId) {
        SchemaSpec schema = SCHEMAS.get(Tuple2.of(tablePath, schemaId));
        if (schema == null) {
            throw new IllegalArgumentException(
                    String.format("No schema %d is registered for table %s.", schemaId, tablePath));
        }
        return schema;
    }
}
