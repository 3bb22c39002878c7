/*
 * Lays the state out as an int count, then for each split an int length followed by the split's
 * bytes from MetaQPartitionSplitSerializer; deserialize reads the same layout back into a HashSet.
 */
package com.alibaba.ververica.connectors.metaq.source.enumerator;

import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplit;
import com.alibaba.ververica.connectors.metaq.source.split.MetaQPartitionSplitSerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/** Writes the enumerator's state as its splits, each as the split serializer writes it. */
public class MetaQSourceEnumStateSerializer implements SimpleVersionedSerializer<MetaQSourceEnumState> {

    private final MetaQPartitionSplitSerializer splitSerializer = new MetaQPartitionSplitSerializer();

    @Override
    public int getVersion() {
        // deserialize ignores the version argument and always reads the layout below.
        return 0;
    }

    @Override
    public byte[] serialize(MetaQSourceEnumState state) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Example: two splits of 10 and 12 bytes give 4 + (4 + 10) + (4 + 12) = 34 bytes.
            out.writeInt(state.getAssignedSplits().size());
            for (MetaQPartitionSplit split : state.getAssignedSplits()) {
                byte[] serialized = splitSerializer.serialize(split);
                out.writeInt(serialized.length);
                out.write(serialized);
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public MetaQSourceEnumState deserialize(int version, byte[] serialized) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized))) {
            // A HashSet, so splits equal under MetaQPartitionSplit.equals appear only once.
            Set<MetaQPartitionSplit> splits = new HashSet<>();
            // A count of zero or less reads nothing and yields an empty state.
            for (int count = in.readInt(); count > 0; count--) {
                byte[] split = new byte[in.readInt()];
                in.readFully(split);
                // Each split is read with the split serializer's current version, not a version
                // stored in the bytes.
                splits.add(splitSerializer.deserialize(splitSerializer.getVersion(), split));
            }
            return new MetaQSourceEnumState(splits);
        }
    }
}
