package com.alibaba.ververica.mq.shaded.io.netty.util.internal.shaded.org.jctools.queues;

/**
 * This is a tagging interface for queues to indicate whether they support EAGER indication of consumer/producer
 * progress. Queues who's size() method performs a fence might be ignoring this interface in favor of relaxed size()
 * implementation.
 */
public interface QueueProgressIndicators
{
    /**
     * This method has no concurrent visibility semantics. The value returned may be negative.
     * 
     * @return the current producer index the queue has produced to.
     */
    long currentProducerIndex();

    /**
     * This method has no concurrent visibility semantics. The value returned may be negative.
     * 
     * @return the current consumer index the queue has consumed from.
     */
    long currentConsumerIndex();
}
