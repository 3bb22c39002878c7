/*
 * Builds and tears down Tablestore time series writers from connection parameters. It plugs into
 * the base client provider through two factory methods, one for a plain access key pair and one
 * for temporary STS credentials with a security token. Every writer it produces wraps a new
 * AsyncTimeseriesClient but shares this provider's client configuration, writer configuration,
 * ResourceManager and callback thread pool, all created once in the constructor.
 * shutdownAndSetNull closes the current writer and then releases those shared resources.
 */
package com.alibaba.ververica.connectors.ots.sink.timeseries;

import com.alibaba.ververica.connectors.common.sts.AbstractClientProvider;
import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alicloud.openservices.tablestore.AsyncTimeseriesClient;
import com.alicloud.openservices.tablestore.ClientConfiguration;
import com.alicloud.openservices.tablestore.DefaultTableStoreTimeseriesWriter;
import com.alicloud.openservices.tablestore.TableStoreTimeseriesWriter;
import com.alicloud.openservices.tablestore.core.ResourceManager;
import com.alicloud.openservices.tablestore.core.auth.DefaultCredentialProvider;
import com.alicloud.openservices.tablestore.timeserieswriter.config.TimeseriesWriterConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OTS Timeseries Writer 的封装，以及创建、销毁
 */
public class OtsTimeseriesWriterProvider extends AbstractClientProvider<TableStoreTimeseriesWriter> {

    private static final Logger LOG = LoggerFactory.getLogger(OtsTimeseriesWriterProvider.class);

    private String instanceName;

    private String endPoint;

    private ClientConfiguration clientConfig;

    private TimeseriesWriterConfig tsWriterConfig;

    /**
     * Created from the client configuration in the constructor; its shared resources are handed to
     * every AsyncTimeseriesClient this provider builds and are released only in
     * shutdownAndSetNull.
     */
    private ResourceManager resourceManager;

    /**
     * Callback pool passed to every writer this provider creates; its sizing comes from
     * createThreadPool.
     */
    private ExecutorService executor;

    public OtsTimeseriesWriterProvider(
            String instanceName, String endPoint, String accessId, String accessKey,
            Configuration properties, ClientConfiguration clientConfig, TimeseriesWriterConfig tsWriterConfig) {
        super(accessId, accessKey, properties);
        this.instanceName = instanceName;
        this.endPoint = endPoint;
        this.clientConfig = clientConfig;
        this.tsWriterConfig = tsWriterConfig;
        this.resourceManager = new ResourceManager(this.clientConfig);
        this.executor = createThreadPool(tsWriterConfig);
    }

    /**
     * Copies the I/O thread count and the connection and socket timeouts from the parameters; the
     * writer configuration is left at its library defaults, and those defaults also size the
     * callback pool.
     */
    public static OtsTimeseriesWriterProvider create(OtsConnectionParam param) {
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setIoThreadCount(param.getIoThreadCount());
        clientConfig.setConnectionTimeoutInMillisecond(param.getConnectionTimeoutMs());
        clientConfig.setSocketTimeoutInMillisecond(param.getSocketTimeoutMs());

        TimeseriesWriterConfig tsConfig = new TimeseriesWriterConfig();

        return new OtsTimeseriesWriterProvider(
                param.getInstanceName(),
                param.getEndPoint(),
                param.getAccessId(),
                param.getAccessKey(),
                param.getProperties(),
                clientConfig,
                tsConfig);
    }

    /**
     * Builds a writer around a fresh async client that authenticates with a plain access key pair,
     * reusing the shared resources and the executor.
     */
    @Override
    protected TableStoreTimeseriesWriter produceNormalClient(String accessId, String accessKey) {
        return new DefaultTableStoreTimeseriesWriter(
                new AsyncTimeseriesClient(this.endPoint, new DefaultCredentialProvider(accessId, accessKey), this.instanceName, this.clientConfig, resourceManager.sharedResourceManager()),
                this.tsWriterConfig,
                null,
                this.executor);
    }

    /**
     * Differs from the plain variant only in passing the security token to the credential
     * provider.
     */
    @Override
    protected TableStoreTimeseriesWriter produceStsClient(
            String accessId, String accessKey, String securityToken) {
        return new DefaultTableStoreTimeseriesWriter(
                new AsyncTimeseriesClient(this.endPoint, new DefaultCredentialProvider(accessId, accessKey, securityToken), this.instanceName, this.clientConfig, resourceManager.sharedResourceManager()),
                this.tsWriterConfig,
                null,
                this.executor);
    }

    /**
     * Catches any Throwable so that a failing close is only logged, and clears client in finally
     * so that a repeated call does nothing.
     */
    protected void closeClient() {
        if (null != client) {
            try {
                client.close();
            } catch (Throwable e) {
                LOG.warn("Error when close ots timeseries writer", e);
            } finally {
                client = null;
            }
        }
    }

    /**
     * Closes the writer first, before shutting down the ResourceManager and executor it was built
     * on; executor.shutdown still runs callbacks already queued but accepts no new ones.
     */
    public void shutdownAndSetNull() {
        closeClient();
        resourceManager.shutdown();
        executor.shutdown();
        setClientNull();
    }

    /**
     * Fixed pool of callbackThreadCount threads, whose threads never time out, with a queue
     * bounded to callbackThreadPoolQueueSize. Once the queue is full, CallerRunsPolicy runs the
     * callback on the submitting thread, which slows the producer instead of dropping work.
     * Threads are named writer-callback-1, writer-callback-2 and so on.
     */
    private ExecutorService createThreadPool(TimeseriesWriterConfig config) {
        int coreThreadCount = config.getCallbackThreadCount();
        int queueSize = config.getCallbackThreadPoolQueueSize();
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "writer-callback-" + counter.getAndIncrement());
            }
        };
        return new ThreadPoolExecutor(
                coreThreadCount,
                coreThreadCount,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(queueSize),
                threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());
    }
}
