/*
 * Extends the default pull consumer with environment-aware group naming, mode-dependent hook
 * registration and pull overloads that take a PullMessageSelector. start() runs init(), which
 * registers hooks and then, in auth mode, applies the ONS name server before the base consumer
 * starts. Without auth mode it adds the MetaQ consume hook, a unit filter hook in unit mode, the
 * environment filter hook, and service-loaded filter and consume hooks; in auth mode it adds none
 * of them. The selector overloads choose a blocking or a timed pull from the selector's flag.
 */
package com.taobao.metaq.client.impl;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullCallback;
import com.alibaba.rocketmq.client.consumer.PullMessageSelector;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.hook.ConsumeMessageHook;
import com.alibaba.rocketmq.client.hook.FilterMessageHook;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.remoting.RPCHook;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.ververica.mq.shaded.io.netty.channel.EventLoopGroup;
import com.alibaba.ververica.mq.shaded.io.netty.util.concurrent.EventExecutorGroup;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;
import com.taobao.metaq.client.plugin.EnvPlugin;
import com.taobao.metaq.client.plugin.SecondEnvPlugin;
import com.taobao.metaq.client.unit.MessageRouteCallback;
import com.taobao.metaq.client.unit.UnitFilterMessageHookImpl;
import com.taobao.metaq.client.util.HookServiceLoadUtil;
import com.taobao.metaq.trace.core.hook.MetaQConsumeMessageHookImpl;
import com.taobao.metaq.trace.core.utils.RegisterMetaQTraceApp;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * 消息拉取
 */

public class MetaPullConsumerImpl extends DefaultMQPullConsumer {
    public static Logger log = MetaQClientLoggerUtil.getClientLogger();
    /**
     * Copied into the unit filter hook during start(), so setMessageRoute must be called before
     * start(); a later call does not reach the hook already built.
     */
    private MessageRouteCallback messageRoute = null;

    //ONS client 字段
    boolean isAuthEnabled = false;
    String onsNameserverAddrs = null;

    public MetaPullConsumerImpl() {
        super();
    }

    public MetaPullConsumerImpl(String consumerGroup) {
        // Wrapped through SecondEnvPlugin, while the environment filter hook below comes from
        // EnvPlugin.
        super(SecondEnvPlugin.wrapperGroup(consumerGroup));
    }

    public MetaPullConsumerImpl(RPCHook rpcHook) {
        // No group is passed or wrapped here, unlike in the constructors that take a group.
        super(rpcHook);
    }

    public MetaPullConsumerImpl(String consumerGroup, RPCHook rpcHook) {
        super(SecondEnvPlugin.wrapperGroup(consumerGroup), rpcHook);
    }

    public MetaPullConsumerImpl(final String namespace, final String consumerGroup, RPCHook rpcHook, final boolean isAuthEnabled, String NameServerAddr) {
        super(namespace, SecondEnvPlugin.wrapperGroup(consumerGroup), rpcHook);

        // Only this constructor sets auth mode; with any other constructor, the standard hooks are
        // registered on each start.
        this.isAuthEnabled=isAuthEnabled;
        this.onsNameserverAddrs=NameServerAddr;
    }

    @Override
    public void start() throws MQClientException {
        init();
        super.start();
    }

    private void init() {
        registerHooks();

        // Runs after hook registration but still before super.start(), so the client starts with
        // this address; an empty address keeps whatever was set before.
        if ( isAuthEnabled && StringUtils.isNotEmpty(this.onsNameserverAddrs)) {
            setNamesrvAddr(this.onsNameserverAddrs);
        }
    }

    private void registerHooks() {
        if (!isAuthEnabled) {
            this.defaultMQPullConsumerImpl.registerConsumeMessageHook(new MetaQConsumeMessageHookImpl());
            // Unit filtering is added only if unit mode is set before start().
            if (this.isUnitMode()) {
                UnitFilterMessageHookImpl filterMessageHook = new UnitFilterMessageHookImpl();
                filterMessageHook.setMessageRoute(messageRoute);
                this.defaultMQPullConsumerImpl.registerFilterMessageHook(filterMessageHook);
            }

            // A null result means no environment filter is added.
            FilterMessageHook filterMessageHook = EnvPlugin.getEnvFilterMessageHook();
            if (null != filterMessageHook) {
                this.defaultMQPullConsumerImpl.registerFilterMessageHook(filterMessageHook);
            }
            List<FilterMessageHook> filterMessageHooks = HookServiceLoadUtil.getFilterMessageHooks();
            if (null != filterMessageHooks) {
                for (FilterMessageHook hook : filterMessageHooks) {
                    this.defaultMQPullConsumerImpl.registerFilterMessageHook(hook);
                }
            }
            List<ConsumeMessageHook> consumeMessageHooks = HookServiceLoadUtil.getConsumeMessageHooks();
            if (null != consumeMessageHooks) {
                for (ConsumeMessageHook hook : consumeMessageHooks) {
                    this.defaultMQPullConsumerImpl.registerConsumeMessageHook(hook);
                }
            }
        }

    }

    @Override
    public void shutdown() {
        // Cancels the trace app registration before stopping the base consumer.
        RegisterMetaQTraceApp.cancel();
        super.shutdown();
    }

    /**
     * Pulls what the selector asks for; waiting on the broker until a message arrives takes a tag
     * expression.
     */
    public PullResult pull(MessageQueue mq, PullMessageSelector selector)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        // The blocking branch passes only the expression string and no timeout, so the selector's
        // timeout does not apply there. The timed branch passes the whole selector together with
        // its timeout.
        if (selector.isBlockIfNotFound()) {
            return pullBlockIfNotFound(mq, selector.getMessageSelector().getExpression(), selector.getOffset(),
                    selector.getMaxNums());
        }
        return pull(mq, selector.getMessageSelector(), selector.getOffset(), selector.getMaxNums(), selector.getTimeout());
    }

    /** As {@link #pull(MessageQueue, PullMessageSelector)}, with the result handed to the callback. */
    public void pull(MessageQueue mq, PullMessageSelector selector, PullCallback pullCallback)
            throws MQClientException, RemotingException, InterruptedException {
        // Follows the same branch rule as the synchronous overload, with the timeout again used
        // only on the non-blocking branch.
        if (selector.isBlockIfNotFound()) {
            pullBlockIfNotFound(mq, selector.getMessageSelector().getExpression(), selector.getOffset(),
                    selector.getMaxNums(), pullCallback);
        } else {
            pull(mq, selector.getMessageSelector(), selector.getOffset(), selector.getMaxNums(), pullCallback,
                    selector.getTimeout());
        }
    }

    public void setMessageRoute(MessageRouteCallback messageRoute) {
        this.messageRoute = messageRoute;
    }

    /**
     * The client makes its own Netty event loops, so a given one is refused.
     */
    public void setEventLoopGroup(Object eventLoopGroup) throws com.alibaba.rocketmq.client.exception.MQClientException {
        setEventLoopGroup_static(this, eventLoopGroup);
    }
    private static void setEventLoopGroup_static(MetaPullConsumerImpl metaPullConsumerImpl, Object eventLoopGroup) throws com.alibaba.rocketmq.client.exception.MQClientException {
        // Throws on every call, whatever the argument, with error code -1.
        throw new com.alibaba.rocketmq.client.exception.MQClientException(-1, "A custom EventLoopGroup is not supported");
    }

    /**
     * The client makes its own Netty executors, so a given one is refused.
     */
    public void setEventExecutorGroup(Object eventExecutorGroup) throws com.alibaba.rocketmq.client.exception.MQClientException {
        setEventExecutorGroup_static(this, eventExecutorGroup);
    }
    private static void setEventExecutorGroup_static(MetaPullConsumerImpl metaPullConsumerImpl, Object eventExecutorGroup) throws com.alibaba.rocketmq.client.exception.MQClientException {
        // Throws on every call, whatever the argument, with error code -1.
        throw new com.alibaba.rocketmq.client.exception.MQClientException(-1, "A custom EventExecutorGroup is not supported");
    }
}
