package com.alicloud.openservices.tablestore.core.auth;

/** Stand-in for the table store SDK's DefaultCredentialProvider: an access key, with a token. */
public class DefaultCredentialProvider {

    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    public DefaultCredentialProvider(String accessKeyId, String accessKeySecret) {
        this(accessKeyId, accessKeySecret, null);
    }

    public DefaultCredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }
}
