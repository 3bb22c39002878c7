package com.alibaba.ververica.connectors.kafka.catalog.shaded.io.confluent.kafka.schemaregistry.client;

import com.alibaba.ververica.connectors.kafka.catalog.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.Collection;

/** Stand-in for the schema registry client's interface: the subjects and their latest schemas. */
public interface SchemaRegistryClient {

    SchemaMetadata getLatestSchemaMetadata(String subject) throws IOException, RestClientException;

    Collection<String> getAllSubjects() throws IOException, RestClientException;
}
