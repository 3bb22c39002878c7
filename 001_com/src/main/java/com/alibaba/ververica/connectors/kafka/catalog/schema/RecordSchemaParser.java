package com.alibaba.ververica.connectors.kafka.catalog.schema;

import java.io.IOException;
import java.util.Optional;

import org.apache.flink.kafka.shaded.org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Schema parser interface for Kafka.
 */
public interface RecordSchemaParser {

    /**
     * Parses records to generate schema.
     */
    Optional<KafkaSchema> parseRecordSchema(ConsumerRecord<byte[], byte[]> record) throws IOException;
}
