/*
 * Converts a MetaQ partition split to a compact byte array and back, so Flink can store and
 * restore it through its versioned serializer contract. serialize writes topic, broker, partition,
 * starting offset and stopping timestamp in that order through a DataOutputStream, and deserialize
 * reads the same five fields in the same order to rebuild the split. The write order and the read
 * order must stay in step, because nothing in the bytes marks where one field ends.
 */
package com.alibaba.ververica.connectors.metaq.source.split;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/** The serializer used to serialize metaQ partition splits. */
public class MetaQPartitionSplitSerializer
    implements SimpleVersionedSerializer<MetaQPartitionSplit> {

    /**
     * Version number handed to Flink with every serialized split; deserialize does not branch on
     * it.
     */
    private static final int CURRENT_VERSION = 0;

    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public byte[] serialize(MetaQPartitionSplit split) throws IOException {
        // writeUTF throws on a null topic or broker, and on a string longer than 65535 encoded
        // bytes.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {

            // Write topic name
            out.writeUTF(split.getTopic());
            // Write broker name
            out.writeUTF(split.getBroker());
            // Write partition id
            out.writeInt(split.getPartition());
            // Write offset
            out.writeLong(split.getStartingOffset());
            // Write timestamp
            out.writeLong(split.getStoppingTimestamp());

            // Makes sure every written byte has reached baos before toByteArray copies it out.
            out.flush();

            return baos.toByteArray();
        }
    }

    @Override
    public MetaQPartitionSplit deserialize(int version, byte[] serialized) throws IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
             DataInputStream in = new DataInputStream(bais)) {

            // Reads must mirror the write order exactly; for example, swapping the two readLong
            // calls would silently exchange offset and timestamp.
            String topic = in.readUTF();
            String broker = in.readUTF();
            int partition = in.readInt();
            long startingOffset = in.readLong();
            long stoppingTimestamp = in.readLong();

            return new MetaQPartitionSplit(topic, broker, partition, startingOffset, stoppingTimestamp);
        }
    }
}
