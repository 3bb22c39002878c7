/*
 * Extends the transactional producer with environment-aware group naming, a 128 KB message limit
 * and send hooks chosen by mode. In start(), init() sets the size limit, optionally the name
 * server, and the standard hooks before the base client starts; the trace hook and its async
 * dispatcher are added afterwards. isAuthEnabled selects the mode. Without it, the standard,
 * environment, unit and service-loaded hooks are registered. With it, only the trace hook is
 * registered, and only if msgTraceSwitch is on. shutdown() stops the base producer before the
 * trace dispatcher.
 */
package com.taobao.metaq.client.impl;

import com.alibaba.ons.open.trace.core.common.OnsTraceDispatcherType;
import com.alibaba.ons.open.trace.core.dispatch.AsyncDispatcher;
import com.alibaba.ons.open.trace.core.dispatch.NameServerAddressSetter;
import com.alibaba.ons.open.trace.core.dispatch.impl.AsyncArrayDispatcher;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.hook.CheckForbiddenHook;
import com.alibaba.rocketmq.client.hook.SendMessageHook;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.ververica.mq.shaded.io.netty.channel.EventLoopGroup;
import com.alibaba.ververica.mq.shaded.io.netty.util.concurrent.EventExecutorGroup;
import com.aliyun.openservices.ons.api.impl.authority.SessionCredentials;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;
import com.taobao.metaq.client.plugin.EnvPlugin;
import com.taobao.metaq.client.unit.UnitCheckForbiddenHookImpl;
import com.taobao.metaq.client.util.HookServiceLoadUtil;
import com.taobao.metaq.trace.core.hook.MetaQSendMessageHookImpl;
import com.taobao.metaq.trace.core.hook.MetaQSendMessageTraceHookImpl;
import com.taobao.metaq.trace.core.hook.OnsClientSendMessageHookImpl;
import com.taobao.metaq.trace.core.utils.RegisterMetaQTraceApp;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * 消息发送
 */
public class MetaProducerImpl extends TransactionMQProducer {
    public static Logger log = MetaQClientLoggerUtil.getClientLogger();
    /**
     * Stays null unless auth mode and tracing are both on and setup succeeds; start() and
     * shutdown() check for null before using it.
     */
    protected AsyncDispatcher traceDispatcher = null;

    //ONS client 字段
    SessionCredentials sessionCredentials = null;
    /**
     * Only the seven-argument constructor sets this. Every other constructor leaves it false, so
     * those producers take the standard-hook path.
     */
    boolean isAuthEnabled = false;
    boolean msgTraceSwitch=true;
    String onsNameserverAddrs = null;

    /**
     * 131072 bytes, applied in init() on every start, so it overrides any earlier
     * setMaxMessageSize call.
     */
    private static final int MAX_MESSAGE_SIZE = 128*1024; // 128k

    public MetaProducerImpl() {
        super();
    }


    public MetaProducerImpl(String producerGroup) {
        super(EnvPlugin.wrapperGroup(producerGroup));
    }

    public MetaProducerImpl(RPCHook rpcHook) {
        // This group name is passed unwrapped, unlike in the constructors that take a group.
        super("DEFAULT_PRODUCER" , rpcHook);
    }

    public MetaProducerImpl(String producerGroup, RPCHook rpcHook) {
        super(EnvPlugin.wrapperGroup(producerGroup), rpcHook);
    }

    public MetaProducerImpl(final String namespace, final String producerGroup, RPCHook rpcHook,
                            final SessionCredentials sessionCredentials, final boolean isAuthEnabled,
                            final boolean msgTraceSwitch, String NameServerAddr) {
        super(namespace, EnvPlugin.wrapperGroup(producerGroup), rpcHook);

        // With null credentials the field stays null. In auth mode with tracing on, the trace
        // setup then throws; the error is logged and no trace hook is registered.
        if (null != sessionCredentials) {
            this.sessionCredentials = sessionCredentials;
        }
        this.isAuthEnabled = isAuthEnabled;
        this.msgTraceSwitch = msgTraceSwitch;
        this.onsNameserverAddrs = NameServerAddr;
    }

    @Override
    public void start() throws MQClientException {
        // Must run before super.start() so that the name server and hooks are in place when the
        // client starts.
        init();
        super.start();

        // 注册发送消息的轨迹hook,最后注册
        registerONSTraceHooks();
        if (null != traceDispatcher) {
            try {
                traceDispatcher.start();
            } catch (MQClientException e) {
                log.error("traceDispatcher.start() throw exception", e);
            }
        }

    }

    private void init() {
        setMaxMessageSize(MAX_MESSAGE_SIZE);

        // The ONS address replaces any name server set earlier, but only in auth mode and only
        // when it is non-empty.
        if (isAuthEnabled && StringUtils.isNotEmpty(this.onsNameserverAddrs)) {
            setNamesrvAddr(this.onsNameserverAddrs);
        }

        registerHooks();
    }

    private void registerHooks() {
        // Hooks are added in this order: the MetaQ send hook, the trace hook, the environment
        // hook, the unit forbidden check, then the service-loaded send and forbidden hooks.
        if (!isAuthEnabled) {
            this.getDefaultMQProducerImpl().registerSendMessageHook(new MetaQSendMessageHookImpl());
            this.getDefaultMQProducerImpl().registerSendMessageHook(new MetaQSendMessageTraceHookImpl());
            SendMessageHook envSendMessageHook = EnvPlugin.getEnvSendMessageHook();
            if (null != envSendMessageHook) {
                this.getDefaultMQProducerImpl().registerSendMessageHook(envSendMessageHook);
            }

            if (this.isUnitMode()) {
                this.getDefaultMQProducerImpl().registerCheckForbiddenHook(new UnitCheckForbiddenHookImpl());
            }
            List<SendMessageHook> sendMessageHooks = HookServiceLoadUtil.getSendMessageHooks();
            if (null != sendMessageHooks) {
                for (SendMessageHook hook : sendMessageHooks) {
                    this.getDefaultMQProducerImpl().registerSendMessageHook(hook);
                }
            }
            List<CheckForbiddenHook> checkForbiddenHooks = HookServiceLoadUtil.getCheckForbiddenHooks();
            if (null != checkForbiddenHooks) {
                for (CheckForbiddenHook hook : checkForbiddenHooks) {
                    this.getDefaultMQProducerImpl().registerCheckForbiddenHook(hook);
                }
            }
        }
    }

    private void registerONSTraceHooks() {
        if (isAuthEnabled) {
            if (!msgTraceSwitch) {
                log.info("MQ Client Disable the Trace Hook!");
            } else {
                try {
                    // These dispatcher settings are fixed. The MaxMsgSize of 128000 here is set
                    // separately from the producer's own limit.
                    Properties  tempProperties = new Properties();
                    tempProperties.put("AccessKey",sessionCredentials.getAccessKey());
                    tempProperties.put("SecretKey", sessionCredentials.getSecretKey());
                    tempProperties.put("MaxMsgSize", "128000");
                    tempProperties.put("AsyncBufferSize","2048");
                    tempProperties.put("MaxBatchNum", "100");
                    tempProperties.put("InstanceName","PID_CLIENT_INNER_TRACE_PRODUCER");
                    tempProperties.put("DispatcherType", OnsTraceDispatcherType.PRODUCER.name());

                    AsyncArrayDispatcher dispatcher = new AsyncArrayDispatcher(tempProperties, this.sessionCredentials, new NameServerAddressSetter() {

                        @Override
                        public String getNewNameServerAddress() {
                            // Prefers an explicitly set address. Otherwise it joins the client's
                            // current list with semicolons: [a:9876, b:9876] gives a:9876;b:9876,
                            // and an empty list gives an empty string.
                            if (null != MetaProducerImpl.this.getNamesrvAddr() && !"".equals(MetaProducerImpl.this.getNamesrvAddr())) {
                                return MetaProducerImpl.this.getNamesrvAddr();
                            }
                            List<String> namesrvList = MetaProducerImpl.this.getDefaultMQProducerImpl().getmQClientFactory().getMQClientAPIImpl().getNameServerAddressList();
                            StringBuilder builder = new StringBuilder();
                            for (String address : namesrvList) {
                                builder.append(address).append(";");
                            }
                            // Drops the trailing separator added after the last address.
                            if (builder.length() > 0) {
                                return builder.substring(0, builder.length() - 1);
                            }
                            return builder.toString();
                        }
                    });

                    dispatcher.setHostProducer(this.getDefaultMQProducerImpl());
                    this.traceDispatcher = dispatcher;
                    this.getDefaultMQProducerImpl().registerSendMessageHook(new OnsClientSendMessageHookImpl(this.traceDispatcher));
                } catch (Throwable e) {
                    log.error("system mqtrace hook init failed ,maybe can't send msg trace data.", e);
                }
            }
        }
    }

    @Override
    public void shutdown() {
        // Cancels the trace app registration first, then stops the producer, and only after that
        // the dispatcher.
        RegisterMetaQTraceApp.cancel();
        super.shutdown();
        if(null != this.traceDispatcher){
            this.traceDispatcher.shutdown();
        }
    }

    /**
     * The client makes its own Netty event loops, so a given one is refused.
     */
    public void setEventLoopGroup(Object eventLoopGroup) throws com.alibaba.rocketmq.client.exception.MQClientException {
        setEventLoopGroup_static(this, eventLoopGroup);
    }
    private static void setEventLoopGroup_static(MetaProducerImpl metaProducerImpl, Object eventLoopGroup) throws com.alibaba.rocketmq.client.exception.MQClientException {
        // Throws on every call, whatever the argument, with error code -1.
        throw new com.alibaba.rocketmq.client.exception.MQClientException(-1, "A custom EventLoopGroup is not supported");
    }

    /**
     * The client makes its own Netty executors, so a given one is refused.
     */
    public void setEventExecutorGroup(Object eventExecutorGroup) throws com.alibaba.rocketmq.client.exception.MQClientException {
        setEventExecutorGroup_static(this, eventExecutorGroup);
    }
    private static void setEventExecutorGroup_static(MetaProducerImpl metaProducerImpl, Object eventExecutorGroup) throws com.alibaba.rocketmq.client.exception.MQClientException {
        // Throws on every call, whatever the argument, with error code -1.
        throw new com.alibaba.rocketmq.client.exception.MQClientException(-1, "A custom EventExecutorGroup is not supported");
    }
}
