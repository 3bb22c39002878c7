package com.alicloud.openservices.tablestore;

/** Stand-in for the table store SDK's ClientException: a failure on the client's side. */
public class ClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientException(String message) {
        super(message);
    }
}
