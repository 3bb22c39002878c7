package org.apache.flink.formats.json;

import org.apache.flink.configuration.ConfigOption;

import static org.apache.flink.configuration.ConfigOptions.key;

/**
 * Stand-in for two options that a vendor fork of Apache Flink adds to JsonFormatOptions: how a
 * schema is inferred from JSON ({@link JsonToSourceRecordConverter}).
 */
public class JsonInferSchemaOptions {

    /** Nested objects become columns named by their path, "a.b", instead of ROW columns. */
    public static final ConfigOption<Boolean> INFER_SCHEMA_FLATTEN_NECOLUMNS_ENABLE =
            key("infer-schema.flatten-nested-columns.enable").booleanType().defaultValue(false);

    /** Numbers and booleans become STRING columns. */
    public static final ConfigOption<Boolean> INFER_SCHEMA_PRIMITIVE_AS_STRING =
            key("infer-schema.primitive-as-string").booleanType().defaultValue(false);
}
