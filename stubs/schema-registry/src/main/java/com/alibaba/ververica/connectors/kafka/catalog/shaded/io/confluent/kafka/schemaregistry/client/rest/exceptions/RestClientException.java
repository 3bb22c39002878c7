package com.alibaba.ververica.connectors.kafka.catalog.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions;

/** Stand-in for the schema registry client's RestClientException: the registry refused a request. */
public class RestClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestClientException(String message, int status, int errorCode) {
        super(message + "; HTTP status " + status + ", error code " + errorCode);
    }
}
