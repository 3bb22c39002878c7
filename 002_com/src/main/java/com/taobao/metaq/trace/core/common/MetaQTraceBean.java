/*
 * Holds one message's details for a trace line. The consume hook fills one bean per message
 * received, the send trace hook fills one per message sent, and MetaQTraceContext groups them.
 * There are only plain getters and setters with no checks, so null and default values pass through
 * exactly as set.
 */
package com.taobao.metaq.trace.core.common;

/** A message, as a trace log tells of it. */
public class MetaQTraceBean {

    private String topic;
    private String msgId;
    /**
     * Read from the message's origin-message-id property, so it stays null when the message
     * carries none.
     */
    private String originMsgId;
    private String tags;
    private String keys;
    private String buyerId;
    private String transferFlag;
    private String correctionFlag;
    /**
     * Body length in bytes; both hooks record 0 when the body is null instead of failing.
     */
    private int bodyLength;
    /**
     * Address of the machine writing the trace, from RemotingUtil.getLocalAddress at trace time,
     * unlike bornHost, which is where the message was created.
     */
    private String clientHost;
    private String bornHost;
    /**
     * Set through String.valueOf, so an absent address is recorded as the text "null", not as a
     * null field.
     */
    private String storeHost;
    /**
     * Store timestamp in milliseconds; only the consume hook sets it, so send lines keep 0.
     */
    private long storeTime;
    private String brokerName;
    /**
     * The send hook records -1 when no message queue was chosen; offset is likewise -1 when no
     * send result came back.
     */
    private int queueId;
    private long offset;
    /**
     * Reconsume count of a received message; only the consume hook sets it.
     */
    private int retryTimes;
    /**
     * Ordinal of the send's message type, or 0 when the context has none; the consume hook leaves
     * it 0.
     */
    private int msgType;
    private java.util.Map<String, String> props;
    /**
     * This and rpcId are read from the message properties named in MetaQTraceConstants, which
     * MetaQSendMessageHookImpl fills on send.
     */
    private String traceId;
    private String rpcId;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getOriginMsgId() {
        return originMsgId;
    }

    public void setOriginMsgId(String originMsgId) {
        this.originMsgId = originMsgId;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getTransferFlag() {
        return transferFlag;
    }

    public void setTransferFlag(String transferFlag) {
        this.transferFlag = transferFlag;
    }

    public String getCorrectionFlag() {
        return correctionFlag;
    }

    public void setCorrectionFlag(String correctionFlag) {
        this.correctionFlag = correctionFlag;
    }

    public int getBodyLength() {
        return bodyLength;
    }

    public void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    public String getClientHost() {
        return clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public String getBornHost() {
        return bornHost;
    }

    public void setBornHost(String bornHost) {
        this.bornHost = bornHost;
    }

    public String getStoreHost() {
        return storeHost;
    }

    public void setStoreHost(String storeHost) {
        this.storeHost = storeHost;
    }

    public long getStoreTime() {
        return storeTime;
    }

    public void setStoreTime(long storeTime) {
        this.storeTime = storeTime;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public java.util.Map<String, String> getProps() {
        return props;
    }

    public void setProps(java.util.Map<String, String> props) {
        this.props = props;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getRpcId() {
        return rpcId;
    }

    public void setRpcId(String rpcId) {
        this.rpcId = rpcId;
    }
}
