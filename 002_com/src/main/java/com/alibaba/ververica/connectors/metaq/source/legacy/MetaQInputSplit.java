/*
 * Identifies one MetaQ message queue by topic, broker name and queue id, which
 * MetaQRecordReader.open matches against the queues its consumer fetches. It also carries a
 * partition number. All fields are final and are set once in the constructor.
 */
package com.alibaba.ververica.connectors.metaq.source.legacy;

import org.apache.flink.core.io.InputSplit;

public class MetaQInputSplit implements InputSplit {
    private static final long serialVersionUID = 1L;

    private final String topic;
    private final String brokerName;
    private final int queueId;
    private final int partitionNumber;

    public MetaQInputSplit(String topic, String brokerName, int queueId, int partitionNumber) {
        this.topic = topic;
        this.brokerName = brokerName;
        this.queueId = queueId;
        this.partitionNumber = partitionNumber;
    }

    public String getTopic() {
        return topic;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public int getQueueId() {
        return queueId;
    }

    /**
     * Returns the partition number given at construction, not the queue id; the reader also passes
     * it to MetaQConnect when it creates its consumer.
     */
    @Override
    public int getSplitNumber() {
        return partitionNumber;
    }
}
