/*
 * Builds table store TunnelClient instances for the connector from an OtsConnectionParam. The
 * constructor fixes one ClientConfiguration (I/O threads and retry policy), which every client it
 * produces reuses. AbstractClientProvider calls one of two factory methods, one without a security
 * token and one with it. closeClient and shutdownAndSetNull release the current client so that
 * OtsTunnelApiImpl.close can free it.
 */
package com.alibaba.ververica.connectors.ots.source.tunnel;

import com.alibaba.ververica.connectors.common.sts.AbstractClientProvider;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.source.RetryStrategy;
import com.alibaba.ververica.connectors.ots.util.ThreadPoolUtil;
import com.alicloud.openservices.tablestore.ClientConfiguration;
import com.alicloud.openservices.tablestore.TunnelClient;
import com.alicloud.openservices.tablestore.model.AlwaysRetryStrategy;
import com.alicloud.openservices.tablestore.model.DefaultRetryStrategy;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtsTunnelClientProvider extends AbstractClientProvider<TunnelClient> {
	private static Logger logger = LoggerFactory.getLogger(OtsTunnelClientProvider.class);

	private OtsConnectionParam param;

	private ClientConfiguration clientConfig;

	public OtsTunnelClientProvider(OtsConnectionParam param) {
		// Access ID, key and properties go to the base provider, which passes credentials into the
		// factory methods below.
		super(param.getAccessId(), param.getAccessKey(), param.getProperties());
		this.param = param;
		clientConfig = new ClientConfiguration();
		clientConfig.setIoThreadCount(param.getIoThreadCount());
		RetryStrategy retryStrategy = param.getRetryStrategy();
		// COUNT selects a retry bounded by attempt count with a fixed interval; any other strategy
		// selects a retry bounded by total elapsed time in milliseconds.
		if (retryStrategy == RetryStrategy.COUNT) {
			Integer retryCount = param.getRetryCount();
			int retryIntervalMs = param.getRetryIntervalMs();
			clientConfig.setRetryStrategy(new AlwaysRetryStrategy(retryCount, retryIntervalMs));
		} else {
			Integer retryTimeoutMs = param.getRetryTimeoutMs();
			clientConfig.setRetryStrategy(new DefaultRetryStrategy(retryTimeoutMs, TimeUnit.MILLISECONDS));
		}
	}

	@Override
	protected TunnelClient produceNormalClient(String accessId, String accessKey) {
		// Each client gets its own newly created callback thread pool, sized from the parameters.
		return new TunnelClient(
				param.getEndPoint(),
				accessId,
				accessKey,
				param.getInstanceName(),
				clientConfig,
				null,
				ThreadPoolUtil.createThreadPoolExecutor(param.getCallbackThreadPoolSize())
		);
	}

	@Override
	protected TunnelClient produceStsClient(String accessId, String accessKey, String securityToken) {
		return new TunnelClient(
				param.getEndPoint(),
				accessId,
				accessKey,
				param.getInstanceName(),
				clientConfig,
				securityToken,
				ThreadPoolUtil.createThreadPoolExecutor(param.getCallbackThreadPoolSize())
		);
	}

	/**
	 * Shutdown failures are only logged, and the finally block clears the field either way, so a
	 * failed shutdown still leaves no client referenced.
	 */
	protected void closeClient() {
		if (null != client) {
			try {
				client.shutdown();
			} catch (Throwable e) {
				logger.warn("Error when close ots client", e);
			} finally {
				client = null;
			}

		}
	}

	/**
	 * Unlike closeClient, a failure in shutdown propagates and setClientNull is then not reached.
	 */
	public void shutdownAndSetNull() {
		getClient().shutdown();
		setClientNull();
	}
}
