package com.alibaba.ververica.connectors.common.exception;

/** A table lacks an option that the connector needs. */
public class NotEnoughParamsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotEnoughParamsException(String message) {
        super(message);
    }
}
