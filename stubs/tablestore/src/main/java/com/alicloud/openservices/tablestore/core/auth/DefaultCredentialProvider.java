package com.alicloud.openservices.tablestore.core.auth;

/**
 * Stand-in for the table store SDK's DefaultCredentialProvider: an access key, with a token. The
 * in-memory store checks no credentials.
 */
public class DefaultCredentialProvider {

    public DefaultCredentialProvider(String accessKeyId, String accessKeySecret) {}

    public DefaultCredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {}
}
