package com.alicloud.openservices.tablestore;

/** Stand-in for the table store SDK's TableStoreCallback: the outcome of an asynchronous request. */
public interface TableStoreCallback<REQ, RES> {

    void onCompleted(REQ request, RES response);

    void onFailed(REQ request, Exception exception);
}
