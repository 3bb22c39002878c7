/*
 * Builds Tablestore SyncClient instances for the generic AbstractClientProvider base, using an
 * endpoint, instance name, ClientConfiguration and callback pool size fixed at construction.
 * Unlike the async provider, its constructor and create factory pass the key pair and the param's
 * Configuration together to the base class. The produce methods differ only in the security token:
 * null for a plain key pair, the given token for STS credentials. closeClient tolerates a failing
 * shutdown, while shutdownAndSetNull lets it propagate.
 */
package com.alibaba.ververica.connectors.ots;

import com.alibaba.ververica.connectors.common.sts.AbstractClientProvider;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.util.ThreadPoolUtil;
import com.alicloud.openservices.tablestore.ClientConfiguration;
import com.alicloud.openservices.tablestore.SyncClient;

import org.apache.flink.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtsClientProvider extends AbstractClientProvider<SyncClient> {

	private static final Logger LOG = LoggerFactory.getLogger(
			OtsClientProvider.class);

	private String instanceName;
	private String endPoint;
	private ClientConfiguration clientConfig;
	private int callbackThreadPoolSize;

	public OtsClientProvider(
			String instanceName,
			String endPoint,
			String accessKeyID,
			String accessKeySecret,
			Configuration properties,
			ClientConfiguration clientConfig,
			int callbackThreadPoolSize) {
		super(accessKeyID, accessKeySecret, properties);

		this.instanceName = instanceName;
		this.endPoint = endPoint;
		this.clientConfig = clientConfig;
		this.callbackThreadPoolSize = callbackThreadPoolSize;
	}

	/**
	 * The IO thread count and both timeouts go into the ClientConfiguration; the key pair and
	 * param.getProperties() go to the base class.
	 */
	public static OtsClientProvider create(OtsConnectionParam param) {
		ClientConfiguration clientConfig = new ClientConfiguration();
		clientConfig.setIoThreadCount(param.getIoThreadCount());
		clientConfig.setConnectionTimeoutInMillisecond(param.getConnectionTimeoutMs());
		clientConfig.setSocketTimeoutInMillisecond(param.getSocketTimeoutMs());
		return new OtsClientProvider(param.getInstanceName()
				, param.getEndPoint(), param.getAccessId(), param.getAccessKey(), param.getProperties()
				, clientConfig, param.getCallbackThreadPoolSize());
	}

	@Override
	protected SyncClient produceNormalClient(String accessKeyID, String accessKeySecret) {
		// SyncClient takes the security token before the callback executor, the reverse of
		// AsyncClient; here the token is null and a new pool is built on each call.
		return new SyncClient(
				endPoint,
				accessKeyID,
				accessKeySecret,
				instanceName,
				clientConfig,
				null,
				ThreadPoolUtil.createThreadPoolExecutor(callbackThreadPoolSize));
	}

	@Override
	protected SyncClient produceStsClient(String accessKeyID, String accessKeySecret, String securityToken) {
		// Same as produceNormalClient with the STS token in the sixth argument.
		return new SyncClient(
				endPoint,
				accessKeyID,
				accessKeySecret,
				instanceName,
				clientConfig,
				securityToken,
				ThreadPoolUtil.createThreadPoolExecutor(callbackThreadPoolSize));
	}

	/**
	 * Shutdown failures are logged, not thrown, and the finally block clears the field, so a
	 * repeated call is a no-op.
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
	 * A shutdown exception propagates here and skips setClientNull.
	 */
	public void shutdownAndSetNull() {
		getClient().shutdown();
		setClientNull();
	}
}
