package com.alicloud.openservices.tablestore.model;

/** Stand-in for the table store SDK's RetryStrategy: how a client retries failed requests. */
public interface RetryStrategy {}
