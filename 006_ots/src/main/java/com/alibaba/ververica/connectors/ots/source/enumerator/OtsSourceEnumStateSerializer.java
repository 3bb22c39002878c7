/*
 * Writes the enumerator state to a byte array and reads it back under Flink's versioned serializer
 * contract. The layout is the pending split count, the split serializer's version, each split as a
 * length-prefixed block from OtsInputSplitSerializer, then the pending channels and all channels,
 * each as a count followed by modified UTF-8 strings. deserialize must read fields in exactly this
 * order, so any change to serialize needs a matching change there and a new CURRENT_VERSION.
 */
package com.alibaba.ververica.connectors.ots.source.enumerator;

import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplit;
import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplitSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/**
 * A serializer that serializes the pending splits, pending channels and all channels of {@link OtsSourceEnumerator}.
 */
public class OtsSourceEnumStateSerializer implements SimpleVersionedSerializer<OtsSourceEnumState> {
    /**
     * Only version 0 is accepted by deserialize; bytes stamped with any other version are
     * rejected.
     */
    private static final int CURRENT_VERSION = 0;

    private final SimpleVersionedSerializer<OtsInputSplit> splitSerializer = new OtsInputSplitSerializer();

    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    @Override
    public byte[] serialize(OtsSourceEnumState otsSourceEnumState) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {

            Queue<OtsInputSplit> pendingSplits = otsSourceEnumState.getPendingSplits();
            Queue<String> pendingChannels = otsSourceEnumState.getPendingChannels();
            Set<String> otsChannels = otsSourceEnumState.getAllChannels();

            out.writeInt(pendingSplits.size());

            // The split serializer version is written once, even when there are zero splits, so
            // every split can be decoded with the version it was written under.
            out.writeInt(splitSerializer.getVersion());
            for (OtsInputSplit split : pendingSplits) {
                byte[] serializedSplit = splitSerializer.serialize(split);
                // The length prefix lets deserialize allocate an exact buffer and hand each
                // split's bytes to the split serializer on their own.
                out.writeInt(serializedSplit.length);
                out.write(serializedSplit);
            }

            out.writeInt(pendingChannels.size());
            for (String pc : pendingChannels) {
                // writeUTF caps each string at 65535 encoded bytes and throws beyond that.
                out.writeUTF(pc);
            }

            out.writeInt(otsChannels.size());
            for (String c : otsChannels) {
                out.writeUTF(c);
            }

            out.flush();
            return baos.toByteArray();
        }
    }

    @Override
    public OtsSourceEnumState deserialize(int version, byte[] bytes) throws IOException {
        if (version != CURRENT_VERSION) {
            throw new IllegalArgumentException(String.format(
                    "Unrecognized OtsSourceEnumState version %s, current version is %s",
                    version, CURRENT_VERSION));
        }

        try (
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream in = new DataInputStream(bais)) {

            int pendingSplitsSize = in.readInt();
            int splitSerializerVersion = in.readInt();
            Queue<OtsInputSplit> pendingSplits = new ArrayDeque<>();
            for (int i = 0; i < pendingSplitsSize; i++) {
                int serializedSplitSize = in.readInt();
                byte[] serializedSplit = new byte[serializedSplitSize];
                in.readFully(serializedSplit);
                OtsInputSplit split = splitSerializer.deserialize(splitSerializerVersion, serializedSplit);
                pendingSplits.add(split);
            }

            int pendingChannelsSize = in.readInt();
            Queue<String> pendingChannels = new ArrayDeque<>();
            for (int i = 0; i < pendingChannelsSize; i++) {
                pendingChannels.add(in.readUTF());
            }

            int allChannelsSize = in.readInt();
            // All channels come back as a HashSet, so their order is not kept, while both pending
            // queues keep the written order through ArrayDeque.
            Set<String> allChannels = new HashSet<>();
            for (int i = 0; i < allChannelsSize; i++) {
                allChannels.add(in.readUTF());
            }

            return new OtsSourceEnumState(pendingSplits, pendingChannels, allChannels);
        }
    }
}
