/*
 * Wraps a MetaProducerImpl created once in the constructor and forwards almost every call to it,
 * adding group and message handling on the way. Each constructor picks the implementation from
 * inherited settings: when isAuthEnabled is set it passes the instance id, credentials wrapped in
 * a ClientRPCHook, the trace switch and the nameserver addresses; otherwise it uses a plain
 * constructor. Sends without an explicit MessageQueue pass the message through
 * EnvPlugin.wrapperMsg, and the group is wrapped on set and stripped of its namespace on get.
 * start may skip startup entirely based on a system property, and shutdown copes with that case.
 */
package com.taobao.metaq.client;

import com.alibaba.rocketmq.client.ClientConfig;
import com.alibaba.rocketmq.client.QueryResult;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.client.producer.TransactionSendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.aliyun.openservices.ons.api.impl.rocketmq.ClientRPCHook;
import com.taobao.metaq.client.common.MetaClientConfigChanged;
import com.taobao.metaq.client.impl.MetaProducerImpl;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;
import com.taobao.metaq.client.plugin.EnvPlugin;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/**
 * 兼容好的MetaProducer，底层是MetaProducerImpl。<br>
 * 接入了ons的方式，设置Properties配置
 *
 */
public class MetaProducer extends MetaQClientAbstract {

    public static Logger log = MetaQClientLoggerUtil.getClientLogger();
    /**
     * Set in every constructor branch and never reassigned, so every delegating method below can
     * use it without a null check.
     */
    private final MetaProducerImpl metaProducerImpl;
    /**
     * Created only by start when the startMetaq check lets the client start, so it stays null if
     * start was never called or was skipped.
     */
    private MetaClientConfigChanged metaClientConfigChanged;

    static {
        // Runs once when the class loads, before any instance exists, and overwrites whatever
        // values these two system properties had.
        System.setProperty("rocketmq.client.log4j.resource.fileName", "log4j_metaq_client.xml");
        System.setProperty("rocketmq.client.logback.resource.fileName", "logback_metaq_client.xml");
    }

    /**
     * Uses the base class's no-argument constructor, so the inherited auth, credential and
     * nameserver fields read here are whatever that constructor leaves; with auth on, null is
     * passed as the group.
     */
    public MetaProducer() {
        if (isAuthEnabled) {
            metaProducerImpl =
                new MetaProducerImpl(instanceId, null, new ClientRPCHook(sessionCredentials), sessionCredentials,
                    isAuthEnabled, msgTraceSwitch, onsNameserverAddrs);
        } else {
            metaProducerImpl = new MetaProducerImpl();
        }
    }

    /**
     * The group is handed to the implementation as given, whereas setProducerGroup wraps it with
     * EnvPlugin.wrapperGroup first.
     */
    public MetaProducer(final String producerGroup) {
        if (isAuthEnabled) {
            metaProducerImpl =
                new MetaProducerImpl(instanceId, producerGroup, new ClientRPCHook(sessionCredentials), sessionCredentials,
                    isAuthEnabled, msgTraceSwitch, onsNameserverAddrs);
        } else {
            metaProducerImpl = new MetaProducerImpl(producerGroup);
        }
    }

    /**
     * properties 里面可以设置nameserver地址
     *
     * @param properties 配置，里面可以设置nameserver地址
     */
    public MetaProducer(final Properties properties) {
        // The base constructor runs with these properties before the isAuthEnabled branch below
        // reads the inherited fields.
        super(properties);
        if (isAuthEnabled) {
            metaProducerImpl =
                new MetaProducerImpl(instanceId, null, new ClientRPCHook(sessionCredentials), sessionCredentials,
                    isAuthEnabled, msgTraceSwitch, onsNameserverAddrs);
        } else {
            metaProducerImpl = new MetaProducerImpl();
        }
    }

    /**
     * Same as the Properties constructor but with a group, which again goes over without
     * EnvPlugin.wrapperGroup.
     */
    public MetaProducer(final String producerGroup, final Properties properties) {
        super(properties);
        if (isAuthEnabled) {
            metaProducerImpl =
                new MetaProducerImpl(instanceId, producerGroup, new ClientRPCHook(sessionCredentials), sessionCredentials,
                    isAuthEnabled, msgTraceSwitch, onsNameserverAddrs);
        } else {
            metaProducerImpl = new MetaProducerImpl(producerGroup);
        }
    }

    public String buildMQClientId() {
        return metaProducerImpl.buildMQClientId();
    }

    @Override
    public int hashCode() {
        return metaProducerImpl.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Identity short-circuits; otherwise obj is compared by the wrapped implementation's
        // equals exactly as passed in.
        return this == obj || metaProducerImpl.equals(obj);
    }

    @Override
    public String toString() {
        return metaProducerImpl.toString();
    }

    public void resetClientConfig(final ClientConfig clientConfig) {
        metaProducerImpl.resetClientConfig(clientConfig);
    }

    public ClientConfig cloneClientConfig() {
        return metaProducerImpl.cloneClientConfig();
    }

    public void start() throws MQClientException {
        // On Aliyun the VIP channel is turned off just before starting, overriding any value set
        // through setSendMessageWithVIPChannel before start.
        if (isAliyun) {
            metaProducerImpl.setSendMessageWithVIPChannel(false);
        }

        // When the startMetaq system property is 0, neither the config listener nor the
        // implementation is started, and start returns without error.
        if (MetaHelper.needStartMetaqClient()) {
            // Registered with the value getProducerGroup returns and with this wrapper as its
            // target.
            this.metaClientConfigChanged = new MetaClientConfigChanged(MetaClientConfigChanged.DiamondDataIdProducerConfig, this.getProducerGroup(), this);
            metaProducerImpl.start();
        }
    }

    public String getProducerGroup() {
        // Returns the stored group after metaProducerImpl.withoutNamespace, so the result can
        // differ from what the implementation holds.
        return metaProducerImpl.withoutNamespace(metaProducerImpl.getProducerGroup());
    }

    public void setProducerGroup(String producerGroup) {
        // The group is stored after EnvPlugin.wrapperGroup; getProducerGroup reads it back through
        // withoutNamespace.
        metaProducerImpl.setProducerGroup(EnvPlugin.wrapperGroup(producerGroup));
    }

    public String getNamesrvAddr() {
        return metaProducerImpl.getNamesrvAddr();
    }

    public void setNamesrvAddr(String namesrvAddr) {
        metaProducerImpl.setNamesrvAddr(namesrvAddr);
    }

    public void shutdown() {
        // The implementation is shut down first; the listener exists only if start got past the
        // startMetaq check, hence the null test.
        metaProducerImpl.shutdown();
        if (metaClientConfigChanged != null) {
            metaClientConfigChanged.shutdown();
        }
    }

    /**
     * The message goes through EnvPlugin.wrapperMsg before sending, as it does in the callback and
     * oneway forms that follow.
     */
    public SendResult send(Message msg) throws MQClientException, RemotingException, MQBrokerException,
        InterruptedException {
        return this.metaProducerImpl.send(EnvPlugin.wrapperMsg(msg));
    }

    public void send(Message msg, SendCallback sendCallback) throws MQClientException, RemotingException,
        InterruptedException {
        this.metaProducerImpl.send(EnvPlugin.wrapperMsg(msg), sendCallback);
    }

    public void sendOneway(Message msg) throws MQClientException, RemotingException, InterruptedException {
        this.metaProducerImpl.sendOneway(EnvPlugin.wrapperMsg(msg));
    }

    /**
     * With an explicit MessageQueue the message is passed on as given, without
     * EnvPlugin.wrapperMsg; the two overloads below do the same.
     */
    public SendResult send(Message msg, MessageQueue mq) throws MQClientException, RemotingException,
        MQBrokerException, InterruptedException {
        return this.metaProducerImpl.send(msg, mq);
    }

    public void send(Message msg, MessageQueue mq, SendCallback sendCallback) throws MQClientException,
        RemotingException, InterruptedException {
        this.metaProducerImpl.send(msg, mq, sendCallback);
    }

    public void sendOneway(Message msg, MessageQueue mq) throws MQClientException, RemotingException,
        InterruptedException {
        this.metaProducerImpl.sendOneway(msg, mq);
    }

    /**
     * Selector overloads do wrap the message; selector and arg are passed through unchanged.
     */
    public SendResult send(Message msg, MessageQueueSelector selector, Object arg) throws MQClientException,
        RemotingException, MQBrokerException, InterruptedException {
        return this.metaProducerImpl.send(EnvPlugin.wrapperMsg(msg), selector, arg);
    }

    public void send(final Message msg, final MessageQueueSelector selector, final Object arg,
        final SendCallback sendCallback) throws MQClientException, RemotingException, InterruptedException {
        this.metaProducerImpl.send(EnvPlugin.wrapperMsg(msg), selector, arg, sendCallback);
    }

    public void sendOneway(Message msg, MessageQueueSelector selector, Object arg) throws MQClientException,
        RemotingException, InterruptedException {
        this.metaProducerImpl.sendOneway(EnvPlugin.wrapperMsg(msg), selector, arg);
    }

    public List<MessageQueue> fetchPublishMessageQueues(String topic) throws MQClientException {
        return metaProducerImpl.fetchPublishMessageQueues(topic);
    }

    /**
     * Transactional sends also hand the message over as given, without EnvPlugin.wrapperMsg.
     */
    public TransactionSendResult sendMessageInTransaction(final Message msg,
        final LocalTransactionExecuter tranExecuter, final Object arg) throws MQClientException {
        return this.metaProducerImpl.sendMessageInTransaction(msg, tranExecuter, arg);
    }

    /**
     * Delegates to the four-argument form with topicSysFlag 0.
     */
    public void createTopic(String key, String newTopic, int queueNum) throws MQClientException {
        createTopic(key, newTopic, queueNum, 0);
    }

    public void createTopic(String key, String newTopic, int queueNum, int topicSysFlag) throws MQClientException {
        this.metaProducerImpl.createTopic(key, newTopic, queueNum, topicSysFlag);
    }

    /**
     * Offset and store-time queries go straight to the implementation with the queue and timestamp
     * unchanged.
     */
    public long searchOffset(MessageQueue mq, long timestamp) throws MQClientException {
        return this.metaProducerImpl.searchOffset(mq, timestamp);
    }

    public long maxOffset(MessageQueue mq) throws MQClientException {
        return this.metaProducerImpl.maxOffset(mq);
    }

    public long minOffset(MessageQueue mq) throws MQClientException {
        return this.metaProducerImpl.minOffset(mq);
    }

    public long earliestMsgStoreTime(MessageQueue mq) throws MQClientException {
        return this.metaProducerImpl.earliestMsgStoreTime(mq);
    }

    public MessageExt viewMessage(String msgId) throws RemotingException, MQBrokerException, InterruptedException,
        MQClientException {
        return this.metaProducerImpl.viewMessage(msgId);
    }

    public QueryResult queryMessage(String topic, String key, int maxNum, long begin, long end)
        throws MQClientException, InterruptedException {
        return this.metaProducerImpl.queryMessage(topic, key, maxNum, begin, end);
    }

    /**
     * Each getter and setter from here down reads or writes the same setting on the wrapped
     * implementation, with no checking or conversion of its own.
     */
    public String getClientIP() {
        return this.metaProducerImpl.getClientIP();
    }

    public void setClientIP(String clientIP) {
        this.metaProducerImpl.setClientIP(clientIP);
    }

    public String getInstanceName() {
        return this.metaProducerImpl.getInstanceName();
    }

    public void setInstanceName(String instanceName) {
        this.metaProducerImpl.setInstanceName(instanceName);
    }

    public int getClientCallbackExecutorThreads() {
        return this.metaProducerImpl.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        this.metaProducerImpl.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public int getHeartbeatBrokerInterval() {
        return this.metaProducerImpl.getHeartbeatBrokerInterval();
    }

    public void setHeartbeatBrokerInterval(int heartbeatBrokerInterval) {
        this.metaProducerImpl.setHeartbeatBrokerInterval(heartbeatBrokerInterval);
    }

    public int getPersistConsumerOffsetInterval() {
        return this.metaProducerImpl.getPersistConsumerOffsetInterval();
    }

    public void setPersistConsumerOffsetInterval(int persistConsumerOffsetInterval) {
        this.metaProducerImpl.setPersistConsumerOffsetInterval(persistConsumerOffsetInterval);
    }

    public String getCreateTopicKey() {
        return this.metaProducerImpl.getCreateTopicKey();
    }

    public void setCreateTopicKey(String createTopicKey) {
        this.metaProducerImpl.setCreateTopicKey(createTopicKey);
    }

    public int getSendMsgTimeout() {
        return this.metaProducerImpl.getSendMsgTimeout();
    }

    public void setSendMsgTimeout(int sendMsgTimeout) {
        this.metaProducerImpl.setSendMsgTimeout(sendMsgTimeout);
    }

    public int getCompressMsgBodyOverHowmuch() {
        return this.metaProducerImpl.getCompressMsgBodyOverHowmuch();
    }

    public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
        this.metaProducerImpl.setCompressMsgBodyOverHowmuch(compressMsgBodyOverHowmuch);
    }

    /**
     * Exposes the underlying DefaultMQProducerImpl, so calls made through it bypass the group and
     * message wrapping this class adds.
     */
    public DefaultMQProducerImpl getDefaultMQProducerImpl() {
        return this.metaProducerImpl.getDefaultMQProducerImpl();
    }

    public boolean isRetryAnotherBrokerWhenNotStoreOK() {
        return this.metaProducerImpl.isRetryAnotherBrokerWhenNotStoreOK();
    }

    public void setRetryAnotherBrokerWhenNotStoreOK(boolean retryAnotherBrokerWhenNotStoreOK) {
        this.metaProducerImpl.setRetryAnotherBrokerWhenNotStoreOK(retryAnotherBrokerWhenNotStoreOK);
    }

    public int getMaxMessageSize() {
        return this.metaProducerImpl.getMaxMessageSize();
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.metaProducerImpl.setMaxMessageSize(maxMessageSize);
    }

    public int getDefaultTopicQueueNums() {
        return this.metaProducerImpl.getDefaultTopicQueueNums();
    }

    public void setDefaultTopicQueueNums(int defaultTopicQueueNums) {
        this.metaProducerImpl.setDefaultTopicQueueNums(defaultTopicQueueNums);
    }

    /**
     * Spelled Inteval here but maps to the implementation's PollNameServerInterval getter and
     * setter.
     */
    public int getPollNameServerInteval() {
        return this.metaProducerImpl.getPollNameServerInterval();
    }

    public void setPollNameServerInteval(int pollNameServerInteval) {
        this.metaProducerImpl.setPollNameServerInterval(pollNameServerInteval);
    }

    /**
     * Gives direct access to the wrapped implementation; sends made on it skip the EnvPlugin
     * wrapping done in this class.
     */
    public MetaProducerImpl getMetaProducerImpl() {
        return metaProducerImpl;
    }

    public int getRetryTimesWhenSendFailed() {
        return metaProducerImpl.getRetryTimesWhenSendFailed();
    }

    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        metaProducerImpl.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    public boolean isUnitMode() {
        return metaProducerImpl.isUnitMode();
    }

    public void setUnitMode(boolean unitMode) {
        this.metaProducerImpl.setUnitMode(unitMode);
    }

    public String getUnitName() {
        return this.metaProducerImpl.getUnitName();
    }

    public void setUnitName(String unitName) {
        this.metaProducerImpl.setUnitName(unitName);
    }

    /**
     * Same as setUnitName("CENTER"); a later setUnitName call replaces it.
     */
    public void send2Center() {
        this.metaProducerImpl.setUnitName("CENTER");
    }

    public boolean isSendMessageWithVIPChannel() {
        return metaProducerImpl.isSendMessageWithVIPChannel();
    }

    public void setSendMessageWithVIPChannel(boolean sendMessageWithVIPChannel) {
        metaProducerImpl.setSendMessageWithVIPChannel(sendMessageWithVIPChannel);
    }

    /**
     * Typed as Object here; the implementation receives it as is, and any MQClientException it
     * throws propagates to the caller.
     */
    public void setEventLoopGroup(Object eventLoopGroup)  throws MQClientException {
        metaProducerImpl.setEventLoopGroup(eventLoopGroup);
    }

    public void setEventExecutorGroup(Object eventExecutorGroup)  throws MQClientException{
        metaProducerImpl.setEventExecutorGroup(eventExecutorGroup);
    }

    public void setCallbackExecutor(final ExecutorService callbackExecutor) {
        metaProducerImpl.setCallbackExecutor(callbackExecutor);
    }

    public TransactionCheckListener getTransactionCheckListener() {
        return metaProducerImpl.getTransactionCheckListener();
    }

    public void setTransactionCheckListener(TransactionCheckListener transactionCheckListener) {
        metaProducerImpl.setTransactionCheckListener(transactionCheckListener);
    }

    /**
     * Min and max pool sizes are set by separate calls, and this class does not compare them.
     */
    public int getCheckThreadPoolMinSize() {
        return metaProducerImpl.getCheckThreadPoolMinSize();
    }

    public void setCheckThreadPoolMinSize(int checkThreadPoolMinSize) {
        metaProducerImpl.setCheckThreadPoolMinSize(checkThreadPoolMinSize);
    }

    public int getCheckThreadPoolMaxSize() {
        return metaProducerImpl.getCheckThreadPoolMaxSize();
    }

    public void setCheckThreadPoolMaxSize(int checkThreadPoolMaxSize) {
        metaProducerImpl.setCheckThreadPoolMaxSize(checkThreadPoolMaxSize);
    }

    public int getCheckRequestHoldMax() {
        return metaProducerImpl.getCheckRequestHoldMax();
    }

    public void setCheckRequestHoldMax(int checkRequestHoldMax) {
        metaProducerImpl.setCheckRequestHoldMax(checkRequestHoldMax);
    }
}
