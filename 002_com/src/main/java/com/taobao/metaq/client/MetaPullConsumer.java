/*
 * Pull-mode consumer facade that forwards nearly every call to one MetaPullConsumerImpl built in
 * the constructor, picking an authenticated impl when the inherited isAuthEnabled flag is set.
 * Callers configure it through the setters, call start, then pull from chosen queues with explicit
 * offsets or selectors and record progress with updateConsumeOffset. start may skip startup
 * entirely depending on MetaHelper; otherwise it wires two watchers that can change client config
 * and the queue allocation strategy while running. The consumer group and registered topics come
 * back with their namespace removed by the impl.
 */
package com.taobao.metaq.client;

import com.alibaba.rocketmq.client.ClientConfig;
import com.alibaba.rocketmq.client.QueryResult;
import com.alibaba.rocketmq.client.consumer.AllocateMessageQueueStrategy;
import com.alibaba.rocketmq.client.consumer.MessageQueueListener;
import com.alibaba.rocketmq.client.consumer.PullCallback;
import com.alibaba.rocketmq.client.consumer.PullMessageSelector;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.store.OffsetStore;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.aliyun.openservices.ons.api.impl.rocketmq.ClientRPCHook;
import com.taobao.metaq.client.common.AllocateMessageQueueStrategyChanged;
import com.taobao.metaq.client.common.AllocateMessageQueueStrategyListener;
import com.taobao.metaq.client.common.MetaClientConfigChanged;
import com.taobao.metaq.client.impl.MetaPullConsumerImpl;
import com.taobao.metaq.client.logger.MetaQClientLoggerUtil;
import com.taobao.metaq.client.plugin.SecondEnvPlugin;
import com.taobao.metaq.client.unit.MessageRouteCallback;

import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;

public class MetaPullConsumer extends MetaQClientAbstract{

    public static Logger log = MetaQClientLoggerUtil.getClientLogger();

    static {
        // Runs once at class initialization, before any constructor, so these system properties
        // naming the log4j and logback resource files are already set when the first instance
        // builds its impl.
        System.setProperty("rocketmq.client.log4j.resource.fileName", "log4j_metaq_client.xml");
        System.setProperty("rocketmq.client.logback.resource.fileName", "logback_metaq_client.xml");
    }

    /**
     * Single delegate for all state and operations; final and assigned exactly once in each
     * constructor's if/else.
     */
    private final MetaPullConsumerImpl metaPullConsumerImpl;

    /**
     * Created only in start when MetaHelper allows startup; stays null otherwise, which is why
     * shutdown checks it before use.
     */
    private MetaClientConfigChanged metaClientConfigChanged;
    /**
     * Assigned in start next to metaClientConfigChanged, under the same MetaHelper condition.
     */
    private AllocateMessageQueueStrategyChanged allocateMessageQueueStrategyChanged;


   	/**
   	 * The implicit super() runs first, so isAuthEnabled, instanceId, sessionCredentials and
   	 * onsNameserverAddrs hold whatever the superclass constructor left. With auth, the impl gets
   	 * an RPC hook built from the credentials and a null group, to be set later through
   	 * setConsumerGroup; without auth the plain no-arg impl is used.
   	 */
   	public MetaPullConsumer(){
        if(isAuthEnabled)
            this.metaPullConsumerImpl = new MetaPullConsumerImpl(this.instanceId, null, new ClientRPCHook(sessionCredentials), isAuthEnabled, onsNameserverAddrs);
        else
            this.metaPullConsumerImpl = new MetaPullConsumerImpl();
    }

    /**
     * Same auth choice as the no-arg constructor, but the group reaches the impl exactly as given,
     * whereas setConsumerGroup passes it through SecondEnvPlugin.wrapperGroup first.
     */
    public MetaPullConsumer(final String consumerGroup){
        if(isAuthEnabled)
            this.metaPullConsumerImpl = new MetaPullConsumerImpl(this.instanceId, consumerGroup, new ClientRPCHook(sessionCredentials), isAuthEnabled, onsNameserverAddrs);
        else
            this.metaPullConsumerImpl = new MetaPullConsumerImpl(consumerGroup);
    }

    public MetaPullConsumer(Properties properties){
        // super(properties) runs before the auth check, so the flag and credentials seen here are
        // the ones the superclass constructor derived from these properties.
        super(properties);
        if(isAuthEnabled)
            this.metaPullConsumerImpl = new MetaPullConsumerImpl(this.instanceId, null, new ClientRPCHook(sessionCredentials), isAuthEnabled, onsNameserverAddrs);
        else
            this.metaPullConsumerImpl = new MetaPullConsumerImpl();
    }

    public MetaPullConsumer(final String consumerGroup, Properties properties) {
        // Combines the group constructor with property-driven setup; the group is again passed
        // through unwrapped.
        super(properties);
        if(isAuthEnabled)
            this.metaPullConsumerImpl = new MetaPullConsumerImpl(this.instanceId, consumerGroup, new ClientRPCHook(sessionCredentials), isAuthEnabled, onsNameserverAddrs);
        else
            this.metaPullConsumerImpl = new MetaPullConsumerImpl(consumerGroup);
    }

    public DefaultMQPullConsumerImpl getDefaultMQPullConsumerImpl() {
        // Exposes the underlying RocketMQ pull consumer impl, the same object whose rebalance
        // component the strategy listener in start updates.
        return metaPullConsumerImpl.getDefaultMQPullConsumerImpl();
    }

    public String buildMQClientId() {
        return metaPullConsumerImpl.buildMQClientId();
    }

    /**
     * hashCode and equals both delegate to the same impl, so they stay consistent with each other.
     * obj is passed through as-is, not unwrapped, so equality follows the impl's own equals; a
     * consumer also equals itself.
     */
    @Override
    public int hashCode() {
        return metaPullConsumerImpl.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || metaPullConsumerImpl.equals(obj);
    }

    @Override
    public String toString() {
        return metaPullConsumerImpl.toString();
    }

    public void resetClientConfig(ClientConfig cc) {
        metaPullConsumerImpl.resetClientConfig(cc);
    }

    public ClientConfig cloneClientConfig() {
        return metaPullConsumerImpl.cloneClientConfig();
    }

    public String getNamesrvAddr() {
        return metaPullConsumerImpl.getNamesrvAddr();
    }

    public void setNamesrvAddr(String namesrvAddr) {
        metaPullConsumerImpl.setNamesrvAddr(namesrvAddr);
    }

    public String getClientIP() {
        return metaPullConsumerImpl.getClientIP();
    }

    public void setClientIP(String clientIP) {
        metaPullConsumerImpl.setClientIP(clientIP);
    }


    public String getInstanceName() {
        return metaPullConsumerImpl.getInstanceName();
    }


    public void setInstanceName(String instanceName) {
        metaPullConsumerImpl.setInstanceName(instanceName);
    }


    public void createTopic(String key, String newTopic, int queueNum) throws MQClientException {

        // Defaults topicSysFlag to 0 and forwards to the four-argument overload.
        this.createTopic(key, newTopic, queueNum, 0);
    }


    public void createTopic(String key, String newTopic, int queueNum, int topicSysFlag)
            throws MQClientException {

        metaPullConsumerImpl.createTopic(key, newTopic, queueNum, topicSysFlag);
    }


    public int getClientCallbackExecutorThreads() {

        return metaPullConsumerImpl.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        metaPullConsumerImpl.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }


    /**
     * Asks the impl for the queue offset matching a timestamp, which can then serve as the
     * starting offset for a pull.
     */
    public long searchOffset(MessageQueue mq, long timestamp)
            throws MQClientException {

        return metaPullConsumerImpl.searchOffset(mq, timestamp);
    }

    public int getPollNameServerInteval() {
        return metaPullConsumerImpl.getPollNameServerInterval();
    }

    public void setPollNameServerInteval(int pollNameServerInteval) {
        metaPullConsumerImpl.setPollNameServerInterval(pollNameServerInteval);
    }


    public long maxOffset(MessageQueue mq) throws MQClientException {

        return metaPullConsumerImpl.maxOffset(mq);
    }


    public long minOffset(MessageQueue mq) throws MQClientException {

        return metaPullConsumerImpl.minOffset(mq);
    }

    public int getHeartbeatBrokerInterval() {
        return metaPullConsumerImpl.getHeartbeatBrokerInterval();
    }

    public void setHeartbeatBrokerInterval(int heartbeatBrokerInterval) {
        metaPullConsumerImpl.setHeartbeatBrokerInterval(heartbeatBrokerInterval);
    }


    public long earliestMsgStoreTime(MessageQueue mq) throws MQClientException {

        return metaPullConsumerImpl.earliestMsgStoreTime(mq);
    }

    public int getPersistConsumerOffsetInterval() {
        return metaPullConsumerImpl.getPersistConsumerOffsetInterval();
    }

    public void setPersistConsumerOffsetInterval(int persistConsumerOffsetInterval) {
        metaPullConsumerImpl.setPersistConsumerOffsetInterval(persistConsumerOffsetInterval);
    }

    public MessageExt viewMessage(String msgId) throws RemotingException, MQBrokerException,
            InterruptedException, MQClientException {
        return metaPullConsumerImpl.viewMessage(msgId);
    }


    public QueryResult queryMessage(String topic, String key, int maxNum, long begin, long end)
            throws MQClientException, InterruptedException {

        return metaPullConsumerImpl.queryMessage(topic, key, maxNum, begin, end);
    }

    public AllocateMessageQueueStrategy getAllocateMessageQueueStrategy() {
        return metaPullConsumerImpl.getAllocateMessageQueueStrategy();
    }

    public void setAllocateMessageQueueStrategy(
            AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
        metaPullConsumerImpl.setAllocateMessageQueueStrategy(allocateMessageQueueStrategy);
    }

    public long getBrokerSuspendMaxTimeMillis() {
        return metaPullConsumerImpl.getBrokerSuspendMaxTimeMillis();
    }

    public void setBrokerSuspendMaxTimeMillis(long brokerSuspendMaxTimeMillis) {
        metaPullConsumerImpl.setBrokerSuspendMaxTimeMillis(brokerSuspendMaxTimeMillis);
    }

    public long getConsumerPullTimeoutMillis() {
        return metaPullConsumerImpl.getConsumerPullTimeoutMillis();
    }

    public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
        metaPullConsumerImpl.setConsumerPullTimeoutMillis(consumerPullTimeoutMillis);
    }

    public long getConsumerTimeoutMillisWhenSuspend() {
        return metaPullConsumerImpl.getConsumerTimeoutMillisWhenSuspend();
    }

    public void setConsumerTimeoutMillisWhenSuspend(long consumerTimeoutMillisWhenSuspend) {
        metaPullConsumerImpl.setConsumerTimeoutMillisWhenSuspend(consumerTimeoutMillisWhenSuspend);
    }

    public MessageModel getMessageModel() {
        return metaPullConsumerImpl.getMessageModel();
    }

    public void setMessageModel(MessageModel messageModel) {
        metaPullConsumerImpl.setMessageModel(messageModel);
    }

    public MessageQueueListener getMessageQueueListener() {
        return metaPullConsumerImpl.getMessageQueueListener();
    }

    public void setMessageQueueListener(MessageQueueListener messageQueueListener) {
        metaPullConsumerImpl.setMessageQueueListener(messageQueueListener);
    }

    public Set<String> getRegisterTopics() {
        // The impl's set is passed through withoutNamespace before returning, while
        // setRegisterTopics stores the given set unchanged, so a get after a set can differ when
        // names carry a namespace.
        return metaPullConsumerImpl.withoutNamespace(metaPullConsumerImpl.getRegisterTopics());
    }

    public void setRegisterTopics(Set<String> registerTopics) {
        metaPullConsumerImpl.setRegisterTopics(registerTopics);
    }


    /**
     * Hands msg back to the broker for redelivery, with delayLevel selecting the retry delay.
     */
    public void sendMessageBack(MessageExt msg, int delayLevel)
            throws RemotingException, MQBrokerException, InterruptedException, MQClientException {
        metaPullConsumerImpl.sendMessageBack(msg, delayLevel);
    }


    /**
     * Returns every queue of the topic known to the client, unlike fetchMessageQueuesInBalance,
     * which returns only the queues allocated to this consumer.
     */
    public Set<MessageQueue> fetchSubscribeMessageQueues(String topic) throws MQClientException {
        return metaPullConsumerImpl.fetchSubscribeMessageQueues(topic);
    }


    /**
     * When MetaHelper.needStartMetaqClient returns false, nothing is started or wired and both
     * watcher fields stay null; the VIP channel setting is still applied beforehand.
     */
    public void start() throws MQClientException {
    	
    	//如果对接Aliyun，VIPChannel是关闭的
    	if(this.isAliyun){
    		this.metaPullConsumerImpl.setVipChannelEnabled(false);
        }

        if(MetaHelper.needStartMetaqClient()){
            // Keyed by the namespace-stripped group from getConsumerGroup, while the strategy
            // watcher below is keyed by the impl's raw group.
            this.metaClientConfigChanged = new MetaClientConfigChanged(MetaClientConfigChanged.DiamondDataIdConsumerConfig, this.getConsumerGroup(), this);
            // The watcher calls this listener with a candidate strategy; the returned boolean
            // reports whether the swap took effect.
            this.allocateMessageQueueStrategyChanged = new AllocateMessageQueueStrategyChanged(this.metaPullConsumerImpl.getConsumerGroup(), new AllocateMessageQueueStrategyListener() {
                @Override
                public boolean strategyChanged(AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
                    // Strategies are compared by name only, so a new instance with the same name
                    // returns false and the current one stays. On a real change, both the impl's
                    // setting and the rebalance component's are replaced, so the next allocation
                    // uses the new strategy.
                    if (!metaPullConsumerImpl.getAllocateMessageQueueStrategy().getName().equals(allocateMessageQueueStrategy.getName())) {
                        metaPullConsumerImpl.setAllocateMessageQueueStrategy(allocateMessageQueueStrategy);
                        metaPullConsumerImpl.getDefaultMQPullConsumerImpl().getRebalanceImpl().setAllocateMessageQueueStrategy(allocateMessageQueueStrategy);
                        return true;
                    }
                    return false;
                }
            });

            // The impl is started only after both watchers exist; MetaHelper.consumerStatusMetrics
            // is called only on this started path.
            this.metaPullConsumerImpl.start();
            MetaHelper.consumerStatusMetrics();
        }
    }

    public String getConsumerGroup() {
        // Returns the group without its namespace; setConsumerGroup stores
        // SecondEnvPlugin.wrapperGroup(group), so the stored and returned forms can differ.
        return this.metaPullConsumerImpl.withoutNamespace(this.metaPullConsumerImpl.getConsumerGroup());
    }


    public void setConsumerGroup(String consumerGroup) {
        this.metaPullConsumerImpl.setConsumerGroup(SecondEnvPlugin.wrapperGroup(consumerGroup));
    }

    public void shutdown() {
        // The impl is shut down first; the config watcher exists only if start got past the
        // MetaHelper check, hence the null guard.
        metaPullConsumerImpl.shutdown();
        if(this.metaClientConfigChanged != null) {
            this.metaClientConfigChanged.shutdown();
        }
    }


    public void registerMessageQueueListener(String topic, MessageQueueListener listener) {
        metaPullConsumerImpl.registerMessageQueueListener(topic, listener);
    }


    public PullResult pull(MessageQueue mq, MetaPullMessageSelector messageSelector) throws MQClientException, RemotingException, MQBrokerException,
            InterruptedException {
        // A null selector means pull everything and becomes PullMessageSelector.all(); otherwise
        // the RocketMQ selector held inside MetaPullMessageSelector is passed on.
        return metaPullConsumerImpl.pull(mq, messageSelector == null ? PullMessageSelector.all() : messageSelector.messageSelector);
    }


    public void pull(MessageQueue mq, MetaPullMessageSelector messageSelector, PullCallback pullCallback) throws MQClientException,
            RemotingException, MQBrokerException, InterruptedException {
        // Same null handling as the synchronous overload, but the result arrives through
        // pullCallback instead of a return value.
        metaPullConsumerImpl.pull(mq, messageSelector == null ? PullMessageSelector.all() : messageSelector.messageSelector, pullCallback);
    }

     /**
      * The caller supplies the starting offset explicitly; the offset to use on the next call
      * comes back in the PullResult.
      */
     public PullResult pull(MessageQueue mq, String subExpression, long offset, int maxNums)
            throws MQClientException, RemotingException, MQBrokerException,
            InterruptedException {
        return metaPullConsumerImpl.pull(mq, subExpression, offset, maxNums);
    }


    public void pull(MessageQueue mq, String subExpression, long offset, int maxNums,
                     PullCallback pullCallback)
            throws MQClientException, RemotingException, InterruptedException {
        metaPullConsumerImpl.pull(mq, subExpression, offset, maxNums, pullCallback);
    }


    /**
     * Same as the callback overload above plus an explicit timeout, forwarded unchanged to the
     * impl.
     */
    public void pull(MessageQueue mq, String subExpression, long offset, int maxNums, PullCallback pullCallback, long timeout)
            throws MQClientException, RemotingException, InterruptedException {
        metaPullConsumerImpl.pull(mq, subExpression, offset, maxNums, pullCallback, timeout);
    }


    public PullResult pullBlockIfNotFound(MessageQueue mq, String subExpression, long offset, int maxNums)
            throws MQClientException, RemotingException, MQBrokerException,
            InterruptedException {
        return metaPullConsumerImpl.pullBlockIfNotFound(mq, subExpression, offset, maxNums);
    }


    public void pullBlockIfNotFound(MessageQueue mq, String subExpression, long offset, int maxNums,
                                    PullCallback pullCallback)
            throws MQClientException, RemotingException, InterruptedException {
        metaPullConsumerImpl.pullBlockIfNotFound(mq, subExpression, offset, maxNums, pullCallback);
    }


    /**
     * Records consume progress for mq through the impl; fetchConsumeOffset reads it back, from the
     * offset store when fromStore is true.
     */
    public void updateConsumeOffset(MessageQueue mq, long offset) throws MQClientException {
        metaPullConsumerImpl.updateConsumeOffset(mq, offset);
    }


    public long fetchConsumeOffset(MessageQueue mq, boolean fromStore) throws MQClientException {
        return metaPullConsumerImpl.fetchConsumeOffset(mq, fromStore);
    }


    public Set<MessageQueue> fetchMessageQueuesInBalance(String topic)
            throws MQClientException {
        return metaPullConsumerImpl.fetchMessageQueuesInBalance(topic);
    }


    public OffsetStore getOffsetStore() {
        return metaPullConsumerImpl.getOffsetStore();
    }


    public void setOffsetStore(OffsetStore offsetStore) {
        metaPullConsumerImpl.setOffsetStore(offsetStore);
    }

    /**
     * Exposes the delegate itself, so callers can reach settings this facade does not forward.
     */
    public MetaPullConsumerImpl getMetaPullConsumerImpl() {
        return metaPullConsumerImpl;
    }


    public void setMessageRoute(MessageRouteCallback messageRoute) {
        metaPullConsumerImpl.setMessageRoute(messageRoute);
    }

    public boolean isUnitMode() {
        return metaPullConsumerImpl.isUnitMode();
    }


    public void setUnitMode(boolean isUnitMode) {
        metaPullConsumerImpl.setUnitMode(isUnitMode);
    }

    public String getUnitName() {
        return metaPullConsumerImpl.getUnitName();
    }

    public void setUnitName(String unitName) {
        metaPullConsumerImpl.setUnitName(unitName);
    }


    public void send2Center(){
        // Shortcut equal to setUnitName("CENTER"), with the fixed unit name CENTER.
        this.metaPullConsumerImpl.setUnitName("CENTER");
    }

    /**
     * Typed as Object here; any type check is left to the impl, which may throw MQClientException.
     */
    public void setEventLoopGroup(Object eventLoopGroup) throws MQClientException{
        this.metaPullConsumerImpl.setEventLoopGroup(eventLoopGroup);
    }

    public void setEventExecutorGroup(Object eventExecutorGroup) throws MQClientException{
        // Same Object-typed pass-through as setEventLoopGroup, for the executor group.
        this.metaPullConsumerImpl.setEventExecutorGroup(eventExecutorGroup);
    }


}
