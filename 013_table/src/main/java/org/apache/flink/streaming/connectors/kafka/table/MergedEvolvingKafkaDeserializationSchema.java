/*
 * Routes each Kafka record to the per-table deserializers whose subscription covers its topic,
 * emitting SourceRecords through a collector. Tables with a fixed topic list are indexed by topic
 * in open, while tables subscribed by pattern are kept in a list and tested against every record's
 * topic. open must run before the collector-based deserialize, otherwise no deserializer is
 * registered and every record fails.
 */
package org.apache.flink.streaming.connectors.kafka.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.flink.streaming.connectors.kafka.KafkaDeserializationSchema;
import org.apache.flink.table.api.TableException;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.SourceRecord;
import org.apache.flink.util.Collector;

/**
 * A high-level deserializer that works with multiple {@link DynamicEvolvingKafkaDeserializationSchema}s.
 */
public class MergedEvolvingKafkaDeserializationSchema implements KafkaDeserializationSchema<SourceRecord> {

    private static final long serialVersionUID = 1L;


    /**
     * Table specs keyed by table path; each supplies its own deserializer and either a topic list
     * or a topic pattern.
     */
    private final Map<ObjectPath, KafkaTableSpec> capturedTables;
    /**
     * Filled in open; a topic maps to several deserializers when several tables list the same
     * topic.
     */
    private final Map<String, List<DynamicEvolvingKafkaDeserializationSchema>> topicsCachedConverters;
    /**
     * Specs that have a topic pattern; they are matched per record instead of being cached by
     * topic.
     */
    private final List<KafkaTableSpec> patternTables;

    private final TypeInformation<SourceRecord> outputTypeInfo;

    /** Generate a new deserializer for specific databases and tables.*/
    public MergedEvolvingKafkaDeserializationSchema(
            Map<ObjectPath, KafkaTableSpec> capturedTables,
            TypeInformation<SourceRecord> outputTypeInfo) {
        this.capturedTables = capturedTables;
        this.outputTypeInfo = outputTypeInfo;
        this.topicsCachedConverters = new HashMap<>();
        this.patternTables = new LinkedList<>();
    }

    @Override
    public void open(DeserializationSchema.InitializationContext context) throws Exception {
        // For the specified tables, we initialize its deserializer and the cache to get converter by topic, for the other tables
        // that do not reference explicitly, if the topics are matched its subscribed pattern, we add it
        // to the patternTables and will to evaluate it at the runtime.
        for (KafkaTableSpec spec : capturedTables.values()) {
            DynamicEvolvingKafkaDeserializationSchema deserializationSchema = spec.getDeserializationSchema();
            // Every table's deserializer is opened here, whether it is cached by topic or kept for
            // pattern matching.
            deserializationSchema.open(context);
            if (spec.getTopicPattern() == null){
                List<String> topics = spec.getTopics();
                for (String topic : topics) {
                    topicsCachedConverters.computeIfAbsent(topic, x -> new ArrayList<>()).add(deserializationSchema);
                }
            } else {
                patternTables.add(spec);
            }
        }

    }

    @Override
    public boolean isEndOfStream(SourceRecord nextElement) {
        // Content never ends the stream; this always returns false.
        return false;
    }

    @Override
    public SourceRecord deserialize(ConsumerRecord<byte[], byte[]> record) throws Exception {
        // Only the collector variant is supported, since one record may feed several tables.
        throw new IllegalStateException("A collector is required for deserializing.");
    }

    public void deserialize(ConsumerRecord<byte[], byte[]> message, Collector<SourceRecord> out) throws Exception {
        String topic = message.topic();
        boolean recordDeserialized = false;
        // Cached deserializers all run, and pattern tables are still checked: with topic "orders"
        // listed by two tables and matched by one pattern, three deserializers emit.
        if (topicsCachedConverters.containsKey(topic)) {
            for (DynamicEvolvingKafkaDeserializationSchema deserializationSchema : topicsCachedConverters.get(topic)){
                deserializationSchema.deserialize(message, out);
            }
            recordDeserialized = true;
        }
        for (KafkaTableSpec spec : patternTables) {
            // matches() requires the whole topic name to fit the pattern, not just a substring.
            if (spec.getTopicPattern().matcher(topic).matches()) {
                spec.getDeserializationSchema().deserialize(message, out);
                recordDeserialized = true;
            }
        }

        // Reached when neither the cache nor any pattern covers the topic, for example when open
        // was never called.
        if (!recordDeserialized) {
            throw new TableException(String.format("Don't find the deserializer for the topic: %s. This " +
                    "should never happen, please report a bug issue.", topic));
        }

    }

    @Override
    public TypeInformation<SourceRecord> getProducedType() {
        return outputTypeInfo;
    }
}
