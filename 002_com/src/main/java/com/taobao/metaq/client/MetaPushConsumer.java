/*
 * Wraps a MetaPushConsumerImpl and forwards nearly every call to it, adding name wrapping,
 * auth-aware construction and config watchers. Each constructor first lets MetaQClientAbstract
 * resolve properties and credentials. It then builds the impl in one of two ways: with instance
 * id, RPC hook, credentials, trace switch and nameserver addresses when auth is on, or with only
 * the group otherwise. Callers configure the consumer, subscribe, register a listener and call
 * start, which may create two change watchers before starting the impl. shutdown stops the impl
 * and then whichever watchers exist. Topics given to subscribe(String, String) and unsubscribe,
 * and the group given to setConsumerGroup, go through EnvPlugin wrapping, while getConsumerGroup
 * and getSubscription return names with the namespace removed.
 */
package com.taobao.metaq.client;

import com.alibaba.rocketmq.client.ClientConfig;
import com.alibaba.rocketmq.client.QueryResult;
import com.alibaba.rocketmq.client.consumer.AllocateMessageQueueStrategy;
import com.alibaba.rocketmq.client.consumer.listener.MessageListener;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.consumer.store.OffsetStore;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.aliyun.openservices.ons.api.impl.rocketmq.ClientRPCHook;
import com.taobao.metaq.client.common.AllocateMessageQueueStrategyChanged;
import com.taobao.metaq.client.common.AllocateMessageQueueStrategyListener;
import com.taobao.metaq.client.common.MetaClientConfigChanged;
import com.taobao.metaq.client.impl.MetaPushConsumerImpl;
import com.taobao.metaq.client.plugin.EnvPlugin;
import com.taobao.metaq.client.unit.MessageRouteCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MetaPushConsumer extends MetaQClientAbstract {
    /**
     * The delegate that holds all consumer state; final, and set once by whichever constructor
     * ran.
     */
    private final MetaPushConsumerImpl metaPushConsumerImpl;
    /**
     * Created only in start when MetaHelper.needStartMetaqClient() is true; it stays null
     * otherwise, which is why shutdown checks it.
     */
    private MetaClientConfigChanged metaClientConfigChanged;
    /**
     * Same lifecycle as the config watcher: created only inside start, and null until then.
     */
    private AllocateMessageQueueStrategyChanged allocateMessageQueueStrategyChanged;

    static {
        // 指定客户端使用的 log4j 和 logback 配置文件名
        System.setProperty("rocketmq.client.log4j.resource.fileName", "log4j_metaq_client.xml");
        // Both values are set at class load, before any constructor runs, and as system properties
        // they apply to the whole JVM.
        System.setProperty("rocketmq.client.logback.resource.fileName", "logback_metaq_client.xml");
    }



    /**
     * The implicit super() reaches the parent's this(null), which still reads the key file, so
     * isAuthEnabled can be true even though no properties were passed; the impl then gets a null
     * group.
     */
    public MetaPushConsumer() {
        if (this.isAuthEnabled) {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(this.instanceId, null,
                    new ClientRPCHook(this.sessionCredentials), this.sessionCredentials, this.isAuthEnabled,
                    this.msgTraceSwitch,this.onsNameserverAddrs);
        } else {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl();
        }
    }

    /**
     * Same branch as the no-arg constructor, but the group goes to the impl as given, without the
     * EnvPlugin.wrapperGroup step that setConsumerGroup applies.
     */
    public MetaPushConsumer(String consumerGroup) {
        if (this.isAuthEnabled) {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(this.instanceId, consumerGroup,
                    new ClientRPCHook(this.sessionCredentials), this.sessionCredentials, this.isAuthEnabled,
                    this.msgTraceSwitch, this.onsNameserverAddrs);
        } else {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(consumerGroup);
        }
    }

    /**
     * super(properties) merges the key file and sets instanceId, isAuthEnabled, msgTraceSwitch and
     * onsNameserverAddrs before the branch below reads them; it throws RuntimeException if auth is
     * on and credentials are incomplete.
     */
    public MetaPushConsumer(Properties properties){
        super(properties);
        if (this.isAuthEnabled) {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(this.instanceId, null,
                    new ClientRPCHook(this.sessionCredentials), this.sessionCredentials, this.isAuthEnabled,
                    this.msgTraceSwitch, this.onsNameserverAddrs);
        } else {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl();
        }
    }

    /**
     * Combines the group and properties forms; the key file merge in super may add entries to the
     * caller's own Properties object.
     */
    public MetaPushConsumer(String consumerGroup, Properties properties){
        super(properties);
        if (this.isAuthEnabled) {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(this.instanceId, consumerGroup,
                    new ClientRPCHook(this.sessionCredentials), this.sessionCredentials, this.isAuthEnabled,
                    this.msgTraceSwitch, this.onsNameserverAddrs);
        } else {
            this.metaPushConsumerImpl = new MetaPushConsumerImpl(consumerGroup);
        }
    }

    public String buildMQClientId() {
        return this.metaPushConsumerImpl.buildMQClientId();
    }

    @Override
    public int hashCode() {
        return metaPushConsumerImpl.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // True for the same wrapper or whenever the impl's equals accepts obj; hashCode also comes
        // from the impl, so the two stay consistent for matching impls.
        return this == obj || metaPushConsumerImpl.equals(obj);
    }

    @Override
    public String toString() {
        return metaPushConsumerImpl.toString();
    }

    public void resetClientConfig(final ClientConfig cc) {
        this.metaPushConsumerImpl.resetClientConfig(cc);
    }

    public ClientConfig cloneClientConfig() {
        return this.metaPushConsumerImpl.cloneClientConfig();
    }

    public String getNamesrvAddr() {
        return metaPushConsumerImpl.getNamesrvAddr();
    }

    public void setNamesrvAddr(String namesrvAddr) {
        metaPushConsumerImpl.setNamesrvAddr(namesrvAddr);
    }

    public String getClientIP() {
        return metaPushConsumerImpl.getClientIP();
    }

    public void setClientIP(String clientIP) {
        metaPushConsumerImpl.setClientIP(clientIP);
    }

    public String getInstanceName() {
        return metaPushConsumerImpl.getInstanceName();
    }

    public void setInstanceName(String instanceName) {
        metaPushConsumerImpl.setInstanceName(instanceName);
    }

    public int getClientCallbackExecutorThreads() {
        return metaPushConsumerImpl.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        metaPushConsumerImpl.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public int getPollNameServerInteval() {
        return metaPushConsumerImpl.getPollNameServerInterval();
    }

    public void setPollNameServerInteval(int pollNameServerInteval) {
        metaPushConsumerImpl.setPollNameServerInterval(pollNameServerInteval);
    }

    public int getHeartbeatBrokerInterval() {
        return metaPushConsumerImpl.getHeartbeatBrokerInterval();
    }

    public void setHeartbeatBrokerInterval(int heartbeatBrokerInterval) {
        metaPushConsumerImpl.setHeartbeatBrokerInterval(heartbeatBrokerInterval);
    }

    public void createTopic(String key, String newTopic, int queueNum) throws MQClientException {
        // A topicSysFlag of 0 is passed when the caller gives none.
        createTopic(key, newTopic, queueNum, 0);
    }

    public void createTopic(String key, String newTopic, int queueNum, int topicSysFlag) throws MQClientException {
        metaPushConsumerImpl.createTopic(key, newTopic, queueNum, topicSysFlag);
    }

    public int getPersistConsumerOffsetInterval() {
        return metaPushConsumerImpl.getPersistConsumerOffsetInterval();
    }

    public void setPersistConsumerOffsetInterval(int persistConsumerOffsetInterval) {
        metaPushConsumerImpl.setPersistConsumerOffsetInterval(persistConsumerOffsetInterval);
    }

    public long searchOffset(MessageQueue mq, long timestamp) throws MQClientException {
        return metaPushConsumerImpl.searchOffset(mq, timestamp);
    }

    public long maxOffset(MessageQueue mq) throws MQClientException {
        return metaPushConsumerImpl.maxOffset(mq);
    }

    public long minOffset(MessageQueue mq) throws MQClientException {
        return metaPushConsumerImpl.minOffset(mq);
    }

    public long earliestMsgStoreTime(MessageQueue mq) throws MQClientException {
        return metaPushConsumerImpl.earliestMsgStoreTime(mq);
    }

    public MessageExt viewMessage(
            String msgId) throws RemotingException, MQBrokerException, InterruptedException, MQClientException {
        return metaPushConsumerImpl.viewMessage(msgId);
    }

    public QueryResult queryMessage(String topic, String key, int maxNum, long begin,
                                    long end) throws MQClientException, InterruptedException {
        return metaPushConsumerImpl.queryMessage(topic, key, maxNum, begin, end);
    }

    public AllocateMessageQueueStrategy getAllocateMessageQueueStrategy() {
        return metaPushConsumerImpl.getAllocateMessageQueueStrategy();
    }

    public void setAllocateMessageQueueStrategy(AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
        metaPushConsumerImpl.setAllocateMessageQueueStrategy(allocateMessageQueueStrategy);
    }

    public int getConsumeConcurrentlyMaxSpan() {
        return metaPushConsumerImpl.getConsumeConcurrentlyMaxSpan();
    }

    public void setConsumeConcurrentlyMaxSpan(int consumeConcurrentlyMaxSpan) {
        metaPushConsumerImpl.setConsumeConcurrentlyMaxSpan(consumeConcurrentlyMaxSpan);
    }

    public ConsumeFromWhere getConsumeFromWhere() {
        return metaPushConsumerImpl.getConsumeFromWhere();
    }

    public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        metaPushConsumerImpl.setConsumeFromWhere(consumeFromWhere);
    }

    public int getConsumeMessageBatchMaxSize() {
        return metaPushConsumerImpl.getConsumeMessageBatchMaxSize();
    }

    /**
     * Batch consume
     */
    public void setConsumeMessageBatchMaxSize(int consumeMessageBatchMaxSize) {
        metaPushConsumerImpl.setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
    }

    public int getConsumeThreadMax() {
        return metaPushConsumerImpl.getConsumeThreadMax();
    }

    public void setConsumeThreadMax(int consumeThreadMax) {
        metaPushConsumerImpl.setConsumeThreadMax(consumeThreadMax);
    }

    public int getConsumeThreadMin() {
        return metaPushConsumerImpl.getConsumeThreadMin();
    }

    public void setConsumeThreadMin(int consumeThreadMin) {
        metaPushConsumerImpl.setConsumeThreadMin(consumeThreadMin);
    }

    /**
     * Calls made on the returned object skip the EnvPlugin name handling done in this class.
     */
    public DefaultMQPushConsumerImpl getDefaultMQPushConsumerImpl() {
        return metaPushConsumerImpl.getDefaultMQPushConsumerImpl();
    }

    public MessageListener getMessageListener() {
        return metaPushConsumerImpl.getMessageListener();
    }

    public void setMessageListener(MessageListener messageListener) {
        metaPushConsumerImpl.setMessageListener(messageListener);
    }

    public MessageModel getMessageModel() {
        return metaPushConsumerImpl.getMessageModel();
    }

    public void setMessageModel(MessageModel messageModel) {
        metaPushConsumerImpl.setMessageModel(messageModel);
    }

    public int getPullBatchSize() {
        return metaPushConsumerImpl.getPullBatchSize();
    }

    public void setPullBatchSize(int pullBatchSize) {
        metaPushConsumerImpl.setPullBatchSize(pullBatchSize);
    }

    public long getPullInterval() {
        return metaPushConsumerImpl.getPullInterval();
    }

    public void setPullInterval(long pullInterval) {
        metaPushConsumerImpl.setPullInterval(pullInterval);
    }

    public int getPullThresholdForQueue() {
        return metaPushConsumerImpl.getPullThresholdForQueue();
    }

    public void setPullThresholdForQueue(int pullThresholdForQueue) {
        metaPushConsumerImpl.setPullThresholdForQueue(pullThresholdForQueue);
    }

    public int getPullThresholdForTopic() {
        return metaPushConsumerImpl.getPullThresholdForTopic();
    }

    public void setPullThresholdForTopic(final int pullThresholdForTopic) {
        metaPushConsumerImpl.setPullThresholdForTopic(pullThresholdForTopic);
    }

    public int getPullThresholdSizeForQueue() {
        return metaPushConsumerImpl.getPullThresholdSizeForQueue();
    }

    public void setPullThresholdSizeForQueue(final int pullThresholdSizeForQueue) {
        metaPushConsumerImpl.setPullThresholdSizeForQueue(pullThresholdSizeForQueue);
    }

    public int getPullThresholdSizeForTopic() {
        return metaPushConsumerImpl.getPullThresholdSizeForTopic();
    }

    public void setPullThresholdSizeForTopic(final int pullThresholdSizeForTopic) {
        metaPushConsumerImpl.setPullThresholdSizeForTopic(pullThresholdSizeForTopic);
    }

    public Map<String, String> getSubscription() {
        // Builds a fresh map on each call, keyed by topic with the namespace removed, so edits to
        // it don't reach the consumer; if two stored topics strip to the same name, the entry
        // visited last wins.
        Map<String, String> subscriptionWithoutNamespace = new HashMap<>(16);

        for (Map.Entry<String, String> entry : this.metaPushConsumerImpl.getSubscription().entrySet()) {
            subscriptionWithoutNamespace.put(this.metaPushConsumerImpl.withoutNamespace(entry.getKey()), entry.getValue());
        }
        return subscriptionWithoutNamespace;
    }

    public void setSubscription(Map<String, String> subscription) {
        // The map is passed on unchanged, so its keys do not go through EnvPlugin.wrapperTopic as
        // topics given to subscribe do.
        metaPushConsumerImpl.setSubscription(subscription);
    }

    public void sendMessageBack(MessageExt msg, int delayLevel) throws RemotingException, MQBrokerException,
            InterruptedException, MQClientException {
        metaPushConsumerImpl.sendMessageBack(msg, delayLevel);
    }

    public Set<MessageQueue> fetchSubscribeMessageQueues(String topic) throws MQClientException {
        return metaPushConsumerImpl.fetchSubscribeMessageQueues(topic);
    }

    public void start() throws MQClientException {
        // When isAliyun is set, the VIP channel is switched off before anything starts.
        if (isAliyun) {
            this.metaPushConsumerImpl.setVipChannelEnabled(false);
        }

        // If MetaHelper.needStartMetaqClient() is false, nothing is created or started and start
        // returns without error; shutdown copes with this through its null checks.
        if (MetaHelper.needStartMetaqClient()) {
            // Watches consumer config under the namespace-stripped group from getConsumerGroup and
            // is given this wrapper as its target; the strategy watcher below uses the impl's
            // group as stored.
            metaClientConfigChanged = new MetaClientConfigChanged(MetaClientConfigChanged.DiamondDataIdConsumerConfig, this.getConsumerGroup(), this);
            // 负载均衡策略变更时，同步更新到 rebalance 实现
            allocateMessageQueueStrategyChanged = new AllocateMessageQueueStrategyChanged(this.metaPushConsumerImpl.getConsumerGroup(), new AllocateMessageQueueStrategyListener() {
                @Override
                public boolean strategyChanged(AllocateMessageQueueStrategy strategy) {
                    // Strategies are compared by name. The same name returns false and changes
                    // nothing. A new name is set on the impl and also on its rebalance impl, which
                    // holds its own strategy reference, and the method returns true.
                    if (!MetaPushConsumer.this.metaPushConsumerImpl.getAllocateMessageQueueStrategy().getName().equals(strategy.getName())) {
                        MetaPushConsumer.this.metaPushConsumerImpl.setAllocateMessageQueueStrategy(strategy);
                        MetaPushConsumer.this.metaPushConsumerImpl.getDefaultMQPushConsumerImpl().getRebalanceImpl().setAllocateMessageQueueStrategy(strategy);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // The impl starts only after both watchers exist, and metrics begin only if start does
            // not throw; if it throws, the watchers remain and shutdown still stops them.
            this.metaPushConsumerImpl.start();
            MetaHelper.consumerStatusMetrics();
        }
    }

    public String getConsumerGroup() {
        // Strips the namespace, so the result can differ from the group the impl stores.
        return this.metaPushConsumerImpl.withoutNamespace(this.metaPushConsumerImpl.getConsumerGroup());
    }

    public void setConsumerGroup(String consumerGroup) {
        // Stores the group wrapped by EnvPlugin.wrapperGroup; getConsumerGroup reads it back
        // through withoutNamespace.
        this.metaPushConsumerImpl.setConsumerGroup(EnvPlugin.wrapperGroup(consumerGroup));
    }

    public void shutdown() {
        // The impl stops before the watchers; either watcher may be null if start never ran or
        // skipped startup.
        metaPushConsumerImpl.shutdown();
        if (metaClientConfigChanged != null) {
            metaClientConfigChanged.shutdown();
        }
        if (allocateMessageQueueStrategyChanged != null) {
            allocateMessageQueueStrategyChanged.shutdown();
        }
    }

    /**
     * The untyped form; the two overloads below take the concurrent and orderly listener types.
     */
    @Deprecated
    public void registerMessageListener(MessageListener messageListener) {
        metaPushConsumerImpl.registerMessageListener(messageListener);
    }

    public void registerMessageListener(MessageListenerConcurrently messageListener) {
        metaPushConsumerImpl.registerMessageListener(messageListener);
    }

    public void registerMessageListener(MessageListenerOrderly messageListener) {
        metaPushConsumerImpl.registerMessageListener(messageListener);
    }

    public void subscribe(String topic, String subExpression) throws MQClientException {
        // The topic is wrapped with EnvPlugin.wrapperTopic, the same as in unsubscribe, so both
        // refer to the same stored name.
        metaPushConsumerImpl.subscribe(EnvPlugin.wrapperTopic(topic), subExpression);
    }

    public void subscribe(String topic, MetaMessageSelector messageSelector) throws MQClientException {
        // Here the topic reaches the impl as given, and a null selector is passed on as null
        // instead of being dereferenced.
        metaPushConsumerImpl.subscribe(topic,messageSelector == null ? null : messageSelector.messageSelector);
    }

    public void unsubscribe(String topic) {
        metaPushConsumerImpl.unsubscribe(EnvPlugin.wrapperTopic(topic));
    }

    public void updateCorePoolSize(int corePoolSize) {
        metaPushConsumerImpl.updateCorePoolSize(corePoolSize);
    }

    public void allowConsumeCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
        metaPushConsumerImpl.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
    }

    public void suspend() {
        metaPushConsumerImpl.suspend();
    }

    public void resume() {
        metaPushConsumerImpl.resume();
    }

    public OffsetStore getOffsetStore() {
        return metaPushConsumerImpl.getOffsetStore();
    }

    /**
     * 设置消费进度存储
     */
    public void setOffsetStore(OffsetStore offsetStore) {
        metaPushConsumerImpl.setOffsetStore(offsetStore);
    }

    // 获取内部的实现类
    public MetaPushConsumerImpl getMetaPushConsumerImpl() { return this.metaPushConsumerImpl; }

    public String getConsumeTimestamp() {
        return metaPushConsumerImpl.getConsumeTimestamp();
    }

    public void setConsumeTimestamp(String consumeTimestamp) {
        metaPushConsumerImpl.setConsumeTimestamp(consumeTimestamp);
    }

    public void setMessageRoute(MessageRouteCallback messageRoute) {
        metaPushConsumerImpl.setMessageRoute(messageRoute);
    }

    public boolean isUnitMode() {
        return metaPushConsumerImpl.isUnitMode();
    }

    public void setUnitMode(boolean isUnitMode) {
        metaPushConsumerImpl.setUnitMode(isUnitMode);
    }

    public boolean isPostSubscriptionWhenPull() {
        return metaPushConsumerImpl.isPostSubscriptionWhenPull();
    }

    public void setPostSubscriptionWhenPull(boolean postSubscriptionWhenPull) {
        metaPushConsumerImpl.setPostSubscriptionWhenPull(postSubscriptionWhenPull);
    }

    public long getAdjustThreadPoolNumsThreshold() {
        return metaPushConsumerImpl.getAdjustThreadPoolNumsThreshold();
    }

    public void setAdjustThreadPoolNumsThreshold(long adjustThreadPoolNumsThreshold) {
        metaPushConsumerImpl.setAdjustThreadPoolNumsThreshold(adjustThreadPoolNumsThreshold);
    }

    public String getUnitName() {
        return metaPushConsumerImpl.getUnitName();
    }

    public void setUnitName(String unitName) {
        metaPushConsumerImpl.setUnitName(unitName);
    }

    public void send2Center(){
        // Shorthand for setUnitName with the fixed unit name CENTER.
        metaPushConsumerImpl.setUnitName("CENTER");
    }

    public void setEventLoopGroup(Object eventLoopGroup) throws MQClientException {
        // Typed as Object; the impl decides what it accepts and can throw MQClientException.
        metaPushConsumerImpl.setEventLoopGroup(eventLoopGroup);
    }
    public void setEventExecutorGroup(Object eventExecutorGroup) throws MQClientException {
        metaPushConsumerImpl.setEventExecutorGroup(eventExecutorGroup);
    }
}
