package com.alibaba.ververica.connectors.common.sts;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.util.StringUtils;

/**
 * Creates a client on first use and keeps it. With the role option of {@link StsOptions.STS} set,
 * the client would use temporary credentials of that role from an STS service; that service can't
 * be reached from here, so such a client fails to be created. Otherwise it uses the access key.
 *
 * @param <T> the type of the client
 */
public abstract class AbstractClientProvider<T> {

    private final String accessId;
    private final String accessKey;
    private final Configuration properties;

    protected T client;

    protected AbstractClientProvider(String accessId, String accessKey, Configuration properties) {
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.properties = properties;
    }

    protected abstract T produceNormalClient(String accessId, String accessKey);

    protected abstract T produceStsClient(String accessId, String accessKey, String securityToken);

    protected abstract void closeClient();

    public synchronized T getClient() {
        if (client == null) {
            client = produceClient();
        }
        return client;
    }

    /** Creates the client again when forceRefresh is set, closing the old one when closeOld is. */
    public synchronized T getClient(boolean forceRefresh, boolean closeOld) {
        if (forceRefresh) {
            if (closeOld) {
                closeClient();
            }
            client = null;
        }
        return getClient();
    }

    public synchronized void setClientNull() {
        client = null;
    }

    private T produceClient() {
        String roleArn = properties == null ? null : properties.get(StsOptions.STS.STS_ROLE_ARN);
        if (!StringUtils.isNullOrWhitespaceOnly(roleArn)) {
            throw new UnsupportedOperationException(String.format(
                    "Temporary credentials of the role %s need an STS service, which can't be "
                            + "reached here; use an access key instead.", roleArn));
        }
        return produceNormalClient(accessId, accessKey);
    }
}
