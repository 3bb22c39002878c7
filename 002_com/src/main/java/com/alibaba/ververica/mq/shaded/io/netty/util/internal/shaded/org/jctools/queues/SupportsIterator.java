package com.alibaba.ververica.mq.shaded.io.netty.util.internal.shaded.org.jctools.queues;

/**
 * A tagging interface for flagging queues which support iteration.
 */
public interface SupportsIterator
{
}
