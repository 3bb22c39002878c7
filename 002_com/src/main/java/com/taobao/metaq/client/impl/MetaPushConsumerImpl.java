/*
 * Extends the RocketMQ push consumer so that consumer groups are renamed through EnvPlugin and the
 * right hooks are attached at startup. The isAuthEnabled flag picks one of two hook sets. When it
 * is false, init registers MetaQ, unit, environment and plugin hooks before the base consumer
 * starts. When it is true, an ONS trace dispatcher and its consume hook are built after the base
 * start, and then the dispatcher is started. shutdown takes these down in reverse, stopping the
 * base consumer before the dispatcher.
 */
package com.taobao.metaq.client.impl;

import com.alibaba.ons.open.trace.core.common.OnsTraceDispatcherType;
import com.alibaba.ons.open.trace.core.dispatch.AsyncDispatcher;
import com.alibaba.ons.open.trace.core.dispatch.NameServerAddressSetter;
import com.alibaba.ons.open.trace.core.dispatch.impl.AsyncArrayDispatcher;
import com.alibaba.rocketmq.client.consumer.AllocateMessageQueueStrategy;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.rebalance.AllocateMessageQueueAveragely;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.hook.ConsumeMessageHook;
import com.alibaba.rocketmq.client.hook.FilterMessageHook;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.ververica.mq.shaded.io.netty.channel.EventLoopGroup;
import com.alibaba.ververica.mq.shaded.io.netty.util.concurrent.EventExecutorGroup;
import com.aliyun.openservices.ons.api.impl.authority.SessionCredentials;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;
import com.taobao.metaq.client.plugin.EnvPlugin;
import com.taobao.metaq.client.unit.MessageRouteCallback;
import com.taobao.metaq.client.unit.UnitFilterMessageHookImpl;
import com.taobao.metaq.client.util.HookServiceLoadUtil;
import com.taobao.metaq.trace.core.hook.MetaQConsumeMessageHookImpl;
import com.taobao.metaq.trace.core.hook.OnsConsumeMessageHookImpl;
import com.taobao.metaq.trace.core.utils.RegisterMetaQTraceApp;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Push consumer
 */
public class MetaPushConsumerImpl extends DefaultMQPushConsumer {
    /**
     * Shared client logger, also used by the anonymous name-server setter and the reflective pool
     * tweak.
     */
    public static Logger log = MetaQClientLoggerUtil.getClientLogger();
    /**
     * Passed to the unit filter hook only when unit mode is on; set it before start, since
     * registerHooks reads it there.
     */
    private MessageRouteCallback messageRoute = null;

    /**
     * ONS Client
     */
    protected AsyncDispatcher traceDispatcher = null;
    /**
     * Supplies the AccessKey and SecretKey for the trace dispatcher; it is only read when
     * isAuthEnabled is true.
     */
    SessionCredentials sessionCredentials = null;
    /**
     * Chooses between the MetaQ hook set (false) and the ONS name-server override plus trace hooks
     * (true).
     */
    boolean isAuthEnabled = false;
    /**
     * Defaults to true; only consulted on the auth path, where false skips building the trace
     * dispatcher.
     */
    boolean msgTraceSwitch = true;
    /**
     * Replaces the configured name-server address at init, but only on the auth path and only when
     * not empty.
     */
    String onsNameserverAddrs = null;

    public MetaPushConsumerImpl() {
        super();
    }

    /**
     * Every constructor that takes a group passes it through EnvPlugin.wrapperGroup, so
     * getConsumerGroup may return a prefixed or suffixed name.
     */
    public MetaPushConsumerImpl(String consumerGroup) {
        super(EnvPlugin.wrapperGroup(consumerGroup));
    }

    public MetaPushConsumerImpl(RPCHook rpcHook) {
        super(rpcHook);
    }

    public MetaPushConsumerImpl(String consumerGroup, RPCHook rpcHook) {
        super(EnvPlugin.wrapperGroup(consumerGroup),rpcHook, new AllocateMessageQueueAveragely());
    }

    /**
     * The only constructor that sets the auth, trace and name-server fields; the other
     * constructors leave auth off, so they always take the MetaQ hook path.
     */
    public MetaPushConsumerImpl(String namespace, String consumerGroup, RPCHook rpcHook, SessionCredentials sessionCredentials, boolean isAuthEnabled, boolean msgTraceSwitch, String NameServerAddr) {
        super(namespace, EnvPlugin.wrapperGroup(consumerGroup), rpcHook, new AllocateMessageQueueAveragely());
        if (null != sessionCredentials) {
            this.sessionCredentials = sessionCredentials;
        }
        this.isAuthEnabled = isAuthEnabled;
        this.msgTraceSwitch = msgTraceSwitch;
        this.onsNameserverAddrs = NameServerAddr;
    }

    public MetaPushConsumerImpl(String consumerGroup, RPCHook rpcHook,
                                AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
        super(EnvPlugin.wrapperGroup(consumerGroup),rpcHook, allocateMessageQueueStrategy);
    }

    public MetaPushConsumerImpl(String namespace, String consumerGroup, RPCHook rpcHook,
                                AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
        super(namespace,EnvPlugin.wrapperGroup(consumerGroup),rpcHook, allocateMessageQueueStrategy);
    }

    /**
     * Renders the consumer settings as one "Name: value" line each, for example "ConsumeThreadMin:
     * 20", ending with the subscription table's toString.
     */
    private String buildExtMsg() {
        final String format =
                "MessageModel: %s\n" +
                        "ConsumeFromWhere: %s\n" +
                        "ConsumeThreadMin: %d\n" +
                        "ConsumeThreadMax: %d\n" +
                        "ConsumeMessageBatchMaxSize: %d\n" +
                        "Subscription: %s\n" ;
        return String.format(format,
                this.getMessageModel(), this.getConsumeFromWhere().toString(), this.getConsumeThreadMin(),
                this.getConsumeThreadMax(), this.getConsumeMessageBatchMaxSize(), this.defaultMQPushConsumerImpl.subscriptions().toString()
        );
    }

    @Override
    public void start() throws MQClientException {
        // Hooks must be registered before super.start so that the first consumed messages already
        // pass through them.
        this.init();
        super.start();
        // Trace hooks come after super.start because the name-server setter reads the client
        // factory that start creates.
        this.registerONSTraceHooks();
        if (null != traceDispatcher) {
            // A dispatcher start failure is only logged, so the consumer keeps running without
            // trace data.
            try {
                traceDispatcher.start();
            } catch (MQClientException e) {
                log.error("traceDispatcher.start() throw exception", e);
            }
        }
    }

    private void init() {
        if (isAuthEnabled) {
            if (StringUtils.isNotEmpty(onsNameserverAddrs)) {
                this.setNamesrvAddr(onsNameserverAddrs);
            }
        }
        this.registerHooks();
    }

    @Override
    public void shutdown() {
        // Cancels the trace app registration first, then stops consumption, and only then stops
        // the dispatcher that may still hold buffered trace data.
        RegisterMetaQTraceApp.cancel();
        super.shutdown();
        if (null != traceDispatcher) {
            traceDispatcher.shutdown();
        }
    }

    /**
     * Registration order decides hook call order: the MetaQ consume hook, then the unit filter,
     * the environment filter, the environment consume hook, and finally the service-loaded plugin
     * filters and consume hooks. A null lookup result is skipped.
     */
    private void registerHooks() {
        if (!isAuthEnabled) {
            //MetaQ Consume Message Hook
            defaultMQPushConsumerImpl.registerConsumeMessageHook(new MetaQConsumeMessageHookImpl());

            // add UnitFilterMessageHookImpl
            if (isUnitMode()) {
                UnitFilterMessageHookImpl unitFilterMessageHook = new UnitFilterMessageHookImpl();
                unitFilterMessageHook.setMessageRoute(messageRoute);
                defaultMQPushConsumerImpl.registerFilterMessageHook(unitFilterMessageHook);
            }

            FilterMessageHook envFilterMessageHook = EnvPlugin.getEnvFilterMessageHook();
            if (null != envFilterMessageHook) {
                defaultMQPushConsumerImpl.registerFilterMessageHook(envFilterMessageHook);
            }

            ConsumeMessageHook envConsumeMessageHook = EnvPlugin.getEnvConsumeMessageHook();
            if (null != envConsumeMessageHook) {
                defaultMQPushConsumerImpl.registerConsumeMessageHook(envConsumeMessageHook);
            }

            //load plugin filterMessageHook
            List<FilterMessageHook> filterMessageHookList = HookServiceLoadUtil.getFilterMessageHooks();
            if (null != filterMessageHookList) {
                for (FilterMessageHook filterMessageHook : filterMessageHookList) {
                    defaultMQPushConsumerImpl.registerFilterMessageHook(filterMessageHook);
                }
            }

            //load plugin consumeMessageHook
            List<ConsumeMessageHook> consumeMessageHookList = HookServiceLoadUtil.getConsumeMessageHooks();
            if (null != consumeMessageHookList) {
                for (ConsumeMessageHook consumeMessageHook : consumeMessageHookList) {
                    defaultMQPushConsumerImpl.registerConsumeMessageHook(consumeMessageHook);
                }
            }
        }
    }

    /**
     * On failure anywhere in this block, including a null sessionCredentials, the error is logged.
     * If it fails before traceDispatcher is assigned, that field stays null and start and shutdown
     * skip it.
     */
    private void registerONSTraceHooks() {
        if(isAuthEnabled) {
            if(!this.msgTraceSwitch) {
                log.info("MQ Client Disable the Trace Hook!");
            } else {
                try {
                    Properties tempProperties = new Properties();
                    tempProperties.put("AccessKey", sessionCredentials.getAccessKey());
                    tempProperties.put("SecretKey", sessionCredentials.getSecretKey());
                    tempProperties.put("MaxMsgSize", "128000");
                    tempProperties.put("AsyncBufferSize", "2048");
                    tempProperties.put("MaxBatchNum", "100");
                    tempProperties.put("InstanceName", "PID_CLIENT_INNER_TRACE_PRODUCER");
                    tempProperties.put("DispatcherType", OnsTraceDispatcherType.CONSUMER.name());
                    // The setter is queried for a name-server address when the dispatcher needs
                    // one. It returns the explicitly set address, or else joins the client
                    // factory's current list with ';'. For example, ["a:9876","b:9876"] becomes
                    // "a:9876;b:9876".
                    AsyncArrayDispatcher dispatcher = new AsyncArrayDispatcher(tempProperties, sessionCredentials, new NameServerAddressSetter() {
                        @Override
                        public String getNewNameServerAddress() {
                            if (null != getNamesrvAddr() && !"".equals(getNamesrvAddr())) {
                                return getNamesrvAddr();
                            } else {
                                List<String> nameServerList = getDefaultMQPushConsumerImpl().getmQClientFactory().getMQClientAPIImpl().getNameServerAddressList();
                                StringBuilder nsListBuilder = new StringBuilder();
                                for (String ns : nameServerList) {
                                    nsListBuilder.append(ns).append(";");
                                }
                                // Drops the trailing ';' that the loop leaves; an empty list gives
                                // an empty result.
                                if (nsListBuilder.length() > 0) {
                                    return nsListBuilder.substring(0, nsListBuilder.length() - 1);
                                } else {
                                    return nsListBuilder.toString();
                                }
                            }
                        }
                    });
                    // Links the dispatcher to this consumer's internal implementation before the
                    // trace consume hook is registered.
                    dispatcher.setHostConsumer(getDefaultMQPushConsumerImpl());
                    traceDispatcher = dispatcher;
                    this.getDefaultMQPushConsumerImpl().registerConsumeMessageHook(new OnsConsumeMessageHookImpl(traceDispatcher));
                } catch (Throwable t) {
                    log.error("system mqtrace hook init failed ,maybe can't send msg trace data",t);
                }
            }
        }
    }

    public void setMessageRoute(MessageRouteCallback messageRoute) {
        this.messageRoute = messageRoute;
    }

    /**
     * Lets idle core threads of the consume pool end; takes effect once the consumer has started.
     */
    public void allowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        try {
            Object service = getDefaultMQPushConsumerImpl().getConsumeMessageService();
            // Reads the private "consumeExecutor" field of whatever consume service is in use.
            // Before start, or with a service class lacking that field, this throws and only the
            // warning below is logged.
            java.lang.reflect.Field executor = service.getClass().getDeclaredField("consumeExecutor");
            executor.setAccessible(true);
            ((java.util.concurrent.ThreadPoolExecutor) executor.get(service)).allowCoreThreadTimeOut(allowCoreThreadTimeOut);
        } catch (Exception e) {
            log.warn("allowCoreThreadTimeOut({}) takes effect only on a started consumer", allowCoreThreadTimeOut, e);
        }
    }

    /********************************** netty ********************************************************/
    public void setEventLoopGroup(Object eventLoopGroup) throws MQClientException {
        // The client makes its own Netty event loops, so a given one is refused.
        setEventLoopGroup_static(this, eventLoopGroup);
    }

    /**
     * Ignores both arguments and always throws with code -1.
     */
    private static void setEventLoopGroup_static(MetaPushConsumerImpl consumer, Object eventLoopGroup) throws MQClientException {
        throw new MQClientException(-1, "A custom EventLoopGroup is not supported");
    }
    public void setEventExecutorGroup(Object eventExecutorGroup) throws MQClientException {
        // The client makes its own Netty executors, so a given one is refused.
        setEventExecutorGroup_static(this, eventExecutorGroup);
    }

    /**
     * Ignores both arguments and always throws with code -1.
     */
    private static void setEventExecutorGroup_static(MetaPushConsumerImpl consumer, Object eventExecutorGroup) throws MQClientException {
        throw new MQClientException(-1, "A custom EventExecutorGroup is not supported");
    }
}
