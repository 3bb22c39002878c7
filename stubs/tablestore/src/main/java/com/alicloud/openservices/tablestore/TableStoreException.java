package com.alicloud.openservices.tablestore;

/** Stand-in for the table store SDK's TableStoreException: an error that the service answers. */
public class TableStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    public TableStoreException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /** Such as OTSObjectNotExist or OTSParameterInvalid. */
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "TableStoreException [" + errorCode + "] " + getMessage();
    }
}
