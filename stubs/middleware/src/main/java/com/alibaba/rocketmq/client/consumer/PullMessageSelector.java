package com.alibaba.rocketmq.client.consumer;

import com.alibaba.rocketmq.common.filter.ExpressionType;

/**
 * Stand-in for PullMessageSelector, a type that the maker's fork of RocketMQ adds to its client
 * (Apache RocketMQ has none). What a pull of a queue asks for: the messages a tag expression or
 * SQL92 selects, from an offset, at most a number of them, within a timeout, optionally waiting on
 * the broker until one arrives (tag expressions only).
 */
public class PullMessageSelector {

    private final MessageSelector messageSelector;
    private long offset;
    private int maxNums = 32;
    private long timeout = 10_000;
    private boolean blockIfNotFound;

    private PullMessageSelector(MessageSelector messageSelector) {
        this.messageSelector = messageSelector;
    }

    /** Every message. */
    public static PullMessageSelector all() {
        return byTag("*");
    }

    public static PullMessageSelector byTag(String tag) {
        return new PullMessageSelector(MessageSelector.byTag(tag));
    }

    public static PullMessageSelector bySql(String sql) {
        return new PullMessageSelector(MessageSelector.bySql(sql));
    }

    public PullMessageSelector from(long offset) {
        this.offset = offset;
        return this;
    }

    public PullMessageSelector count(int maxNums) {
        this.maxNums = maxNums;
        return this;
    }

    public PullMessageSelector timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public PullMessageSelector blockIfNotFound(boolean blockIfNotFound) {
        this.blockIfNotFound = blockIfNotFound;
        return this;
    }

    public MessageSelector getMessageSelector() {
        return messageSelector;
    }

    public long getOffset() {
        return offset;
    }

    public int getMaxNums() {
        return maxNums;
    }

    public long getTimeout() {
        return timeout;
    }

    /** Whether the pull waits on the broker; only tag expressions can. */
    public boolean isBlockIfNotFound() {
        return blockIfNotFound && ExpressionType.TAG.equals(messageSelector.getExpressionType());
    }
}
