/*
 * Builds Tablestore AsyncClient instances for the generic AbstractClientProvider base, from an
 * endpoint, instance name, ClientConfiguration and callback pool size that are fixed at
 * construction. The two produce methods differ only in the security token handed to the
 * AsyncClient constructor: null for a plain key pair, the given token for STS credentials. The
 * create factory turns an OtsConnectionParam into that ClientConfiguration and uses the key-pair
 * constructor, so no Configuration reaches the base class. closeClient and shutdownAndSetNull both
 * shut down the held client and drop the reference, but they handle a failing shutdown
 * differently.
 */
package com.alibaba.ververica.connectors.ots;

import com.alibaba.ververica.connectors.common.sts.AbstractClientProvider;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.util.ThreadPoolUtil;
import com.alicloud.openservices.tablestore.AsyncClient;
import com.alicloud.openservices.tablestore.ClientConfiguration;

import org.apache.flink.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtsAsyncClientProvider extends AbstractClientProvider<AsyncClient> {
    private static final Logger LOG = LoggerFactory.getLogger(
            OtsAsyncClientProvider.class);

    private final String instanceName, endPoint;
    private final ClientConfiguration clientConfig;
    private final int callbackThreadPoolSize;

    /**
     * Passes the key pair to the base class with a null Configuration.
     */
    public OtsAsyncClientProvider(String instanceName, String endPoint, String accessKeyID,
            String accessKeySecret, ClientConfiguration clientConfig, int callbackThreadPoolSize) {
        super(accessKeyID, accessKeySecret, null);

        this.instanceName = instanceName;
        this.endPoint = endPoint;
        this.clientConfig = clientConfig;
        this.callbackThreadPoolSize = callbackThreadPoolSize;
    }

    /**
     * Passes a Configuration to the base class with a null key pair.
     */
    protected OtsAsyncClientProvider(String instanceName, String endPoint, Configuration properties,
            ClientConfiguration clientConfig, int callbackThreadPoolSize) {
        super(null, null, properties);

        this.instanceName = instanceName;
        this.endPoint = endPoint;
        this.clientConfig = clientConfig;
        this.callbackThreadPoolSize = callbackThreadPoolSize;
    }

    /**
     * Copies the IO thread count and the connection and socket timeouts (both in milliseconds)
     * from the param into a new ClientConfiguration, then builds a provider with the param's key
     * pair and callback pool size.
     */
    public static OtsAsyncClientProvider create(OtsConnectionParam param) {
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setIoThreadCount(param.getIoThreadCount());
        clientConfig.setConnectionTimeoutInMillisecond(param.getConnectionTimeoutMs());
        clientConfig.setSocketTimeoutInMillisecond(param.getSocketTimeoutMs());
        return new OtsAsyncClientProvider(param.getInstanceName()
                , param.getEndPoint(), param.getAccessId(), param.getAccessKey()
                , clientConfig, param.getCallbackThreadPoolSize());
    }

    @Override
    protected AsyncClient produceNormalClient(String accessKeyID, String accessKeySecret) {
        // Each call builds a new callback executor of callbackThreadPoolSize threads, so every
        // produced client has its own pool; the trailing null is the security token slot.
        return new AsyncClient(
                endPoint,
                accessKeyID,
                accessKeySecret,
                instanceName,
                clientConfig,
                ThreadPoolUtil.createThreadPoolExecutor(callbackThreadPoolSize),
                null);
    }

    @Override
    protected AsyncClient produceStsClient(String accessKeyID, String accessKeySecret, String securityToken) {
        // Same client as produceNormalClient, except the STS token fills the last constructor
        // argument.
        return new AsyncClient(
                endPoint,
                accessKeyID,
                accessKeySecret,
                instanceName,
                clientConfig,
                ThreadPoolUtil.createThreadPoolExecutor(callbackThreadPoolSize),
                securityToken);
    }

    /**
     * Logs and swallows any Throwable from shutdown, and the finally block clears the field even
     * then, so a second call finds null and does nothing.
     */
    protected void closeClient() {
        if (null != client) {
            try {
                client.shutdown();
            } catch (Throwable e) {
                LOG.warn("Error when close ots client", e);
            } finally {
                client = null;
            }
        }
    }

    /**
     * Unlike closeClient, an exception from shutdown propagates here and setClientNull is then
     * skipped, leaving the reference in place.
     */
    public void shutdownAndSetNull() {
        getClient().shutdown();
        setClientNull();
    }
}
