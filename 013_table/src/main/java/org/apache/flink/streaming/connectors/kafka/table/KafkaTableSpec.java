package org.apache.flink.streaming.connectors.kafka.table;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A table that a merged Kafka source reads: the topics it reads, listed or matched by a pattern,
 * and the deserializer of its records.
 */
public class KafkaTableSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> topics;
    @Nullable private final Pattern topicPattern;
    private final DynamicEvolvingKafkaDeserializationSchema deserializationSchema;

    public KafkaTableSpec(
            List<String> topics,
            @Nullable Pattern topicPattern,
            DynamicEvolvingKafkaDeserializationSchema deserializationSchema) {
        this.topics = topics;
        this.topicPattern = topicPattern;
        this.deserializationSchema = deserializationSchema;
    }

    public List<String> getTopics() {
        return topics;
    }

    /** The pattern that the whole name of a topic must match, or null when the topics are listed. */
    @Nullable
    public Pattern getTopicPattern() {
        return topicPattern;
    }

    public DynamicEvolvingKafkaDeserializationSchema getDeserializationSchema() {
        return deserializationSchema;
    }
}
