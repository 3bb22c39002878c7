package com.alibaba.ververica.connectors.common.exception;

/** A table's option has a value that the connector can't use. */
public class InvalidParamException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidParamException(String message) {
        super(message);
    }
}
