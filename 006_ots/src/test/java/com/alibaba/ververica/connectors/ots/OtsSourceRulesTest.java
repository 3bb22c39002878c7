/*
 * Checks the tunnel source piece by piece without running a job. It drives the enumerator against
 * a stub tunnel of named channels, the split reader against a real tunnel on the in-memory store,
 * and the split serializer. The enumerator test follows splits through discovery, assignment to
 * registered readers, return of splits, snapshot and restore. Expected assignments come from
 * channelsOf and readerOf, which recompute the channel-to-reader mapping at parallelism 2. read
 * flattens one fetch into split:row@token strings followed by the finished split ids, so each
 * assertion shows both the records and the finish signals.
 */
package com.alibaba.ververica.connectors.ots;

import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.source.StreamRecordParser;
import com.alibaba.ververica.connectors.ots.source.enumerator.OtsSourceEnumState;
import com.alibaba.ververica.connectors.ots.source.enumerator.OtsSourceEnumStateSerializer;
import com.alibaba.ververica.connectors.ots.source.enumerator.OtsSourceEnumerator;
import com.alibaba.ververica.connectors.ots.source.reader.OtsSplitReader;
import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplit;
import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplitSerializer;
import com.alibaba.ververica.connectors.ots.source.tunnel.OtsTunnelApi;
import com.alibaba.ververica.connectors.ots.source.tunnel.OtsTunnelApiImpl;
import com.alibaba.ververica.connectors.ots.source.tunnel.TunnelMeta;
import com.alicloud.openservices.tablestore.ClientConfiguration;
import com.alicloud.openservices.tablestore.SyncClient;
import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.ColumnValue;
import com.alicloud.openservices.tablestore.model.PrimaryKeyBuilder;
import com.alicloud.openservices.tablestore.model.PrimaryKeyValue;
import com.alicloud.openservices.tablestore.model.RowPutChange;
import com.alicloud.openservices.tablestore.model.tunnel.TunnelType;
import com.alicloud.openservices.tablestore.model.tunnel.internal.ReadRecordsResponse;

import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsRemoval;
import org.apache.flink.connector.testutils.source.reader.TestingReaderContext;
import org.apache.flink.connector.testutils.source.reader.TestingSplitEnumeratorContext;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules of the tunnel source's enumerator, split reader and serializers. */
public class OtsSourceRulesTest {

    @Test
    public void testEnumeratorAssignsChannelsToRegisteredReaders() throws Exception {
        // Two readers, but only reader 0 ever registers, so reader 1's splits stay pending for the
        // whole test.
        TestingSplitEnumeratorContext<OtsInputSplit> context = new TestingSplitEnumeratorContext<>(2);
        Channels tunnel = new Channels("a", "b", "c", "d");
        OtsSourceEnumerator enumerator = new OtsSourceEnumerator(context, tunnel);
        enumerator.start();
        // the first discovery runs before any reader registered: the splits wait
        context.triggerAllActions();
        // All four channels wait as pending splits.
        assertEquals(4, enumerator.getPendingSplits().size());

        context.registerReader(0, "localhost");
        enumerator.addReader(0);
        // A one-character string hashes to its character code. So b (98) and d (100) go to reader
        // 0, while a (97) and c (99) stay pending for reader 1.
        assertEquals(channelsOf(0, "a", "b", "c", "d"), assigned(context, 0));
        assertEquals(channelsOf(1, "a", "b", "c", "d"), sortedIds(enumerator.getPendingSplits()));

        // a channel listed again gets no second split; a new one does
        tunnel.channels.add("e");
        // The new channel e (101) falls to reader 1, and reader 0 still holds b and d just once.
        context.triggerAllActions();
        assertEquals(channelsOf(0, "a", "b", "c", "d", "e"), assigned(context, 0));

        // splits given back keep their token and go to the registered reader again
        OtsInputSplit back = new OtsInputSplit(channelsOf(0, "a", "b", "c", "d").get(0), "t9");
        enumerator.addSplitsBack(Collections.singletonList(back), 0);
        assertTrue(context.getSplitAssignments().get(0).getAssignedSplits().stream()
                .anyMatch(split -> split.getToken().equals("t9")));

        OtsSourceEnumStateSerializer serializer = new OtsSourceEnumStateSerializer();
        // Round-trips a snapshot through the serializer at its own version, then checks pending
        // ids, their tokens and the known channels against the live enumerator.
        OtsSourceEnumState state = serializer.deserialize(serializer.getVersion(),
                serializer.serialize(enumerator.snapshotState(1)));
        assertEquals(sortedIds(enumerator.getPendingSplits()), sortedIds(state.getPendingSplits()));
        assertEquals(enumerator.getPendingSplits().stream().map(OtsInputSplit::getToken).sorted()
                .collect(Collectors.toList()), state.getPendingSplits().stream().map(OtsInputSplit::getToken)
                .sorted().collect(Collectors.toList()));
        assertEquals(enumerator.getAllChannels(), state.getAllChannels());

        // a restored enumerator makes no split for the channels it knew
        TestingSplitEnumeratorContext<OtsInputSplit> restoredContext = new TestingSplitEnumeratorContext<>(2);
        // restoredContext has no readers, so nothing is assigned. Pending splits equal to the
        // state's show that discovery over the same five channels added none.
        OtsSourceEnumerator restored = new OtsSourceEnumerator(restoredContext, tunnel, state);
        restored.start();
        restoredContext.triggerAllActions();
        assertEquals(sortedIds(state.getPendingSplits()), sortedIds(restored.getPendingSplits()));
    }

    @Test
    public void testSplitReaderReadsPagesChecksPointsAndFinishes() throws Exception {
        String instance = "i" + UUID.randomUUID().toString().substring(0, 8);
        // A client on the same endpoint and fresh instance writes ids 1 to 3 into t, which the
        // tunnel then reads.
        SyncClient client = new SyncClient("mem://test", "ak", "sk", instance, new ClientConfiguration(), null, null);
        BatchWriteRowRequest writes = new BatchWriteRowRequest();
        for (long id = 1; id <= 3; id++) {
            writes.addRowChange(new RowPutChange("t", PrimaryKeyBuilder.createPrimaryKeyBuilder()
                    .addPrimaryKeyColumn("id", PrimaryKeyValue.fromLong(id)).build())
                    .addColumn("name", ColumnValue.fromString("n" + id)));
        }
        client.batchWriteRow(writes);
        Configuration options = new Configuration();
        options.setString("endpoint", "mem://test");
        options.setString("instancename", instance);
        options.setString("tablename", "t");
        options.setString("tunnelname", "base");
        // A batch size of 2 makes the first page of two rows fill one fetch.
        options.setString("batchsize", "2");
        OtsConnectionParam param = new OtsConnectionParam(options);
        // Creates the BaseData tunnel through one API instance, then reads through a second one
        // built with the other flag.
        new OtsTunnelApiImpl(param, false).createTunnel(TunnelType.BaseData);
        OtsTunnelApi api = new OtsTunnelApiImpl(param, true);
        // The test reads all three rows from this first opened channel.
        String channel = api.getOpenedChannels().get(0);

        RowType rowType = RowType.of(new LogicalType[] {new BigIntType(), VarCharType.STRING_TYPE},
                new String[] {"id", "name"});
        // The parser is given the type column, so each emitted row carries id, name and the record
        // type, PUT here.
        OtsSplitReader<RowData> reader = new OtsSplitReader<>(api, param,
                new StreamRecordParser(rowType, options, Collections.singletonList("type")), new TestingReaderContext());
        // Starts the split at the channel's current tunnel checkpoint.
        reader.handleSplitsChanges(new SplitsAddition<>(Collections.singletonList(
                new OtsInputSplit(channel, api.getCheckpoint(channel)))));

        // the batch is full after the first page; the split at the head is checkpointed on the tunnel;
        // a row before the last of its page keeps the page's token, so a restore reads the page again
        assertEquals(Arrays.asList(channel + ":+I(1,n1,PUT)@0", channel + ":+I(2,n2,PUT)@2", "finished:[]"),
                read(reader.fetch()));
        // The tunnel's checkpoint moved to the token after the first page.
        assertEquals("2", api.getCheckpoint(channel));
        // the channel ends after its last page
        assertEquals(Arrays.asList(channel + ":+I(3,n3,PUT)@finished", "finished:[" + channel + "]"),
                read(reader.fetch()));
        assertTrue(reader.getInputSplits().isEmpty());

        // a split that was read to its end is finished without a read
        reader.handleSplitsChanges(new SplitsAddition<>(Collections.singletonList(new OtsInputSplit("x", "finished"))));
        assertEquals(Collections.singletonList("finished:[x]"), read(reader.fetch()));
        try {
            // Removals are refused, even an empty one.
            reader.handleSplitsChanges(new SplitsRemoval<>(Collections.emptyList()));
            fail("only added splits are handled");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void testSplitSerializer() throws Exception {
        OtsInputSplitSerializer serializer = new OtsInputSplitSerializer();
        // Version 0 round-trips the id and token.
        OtsInputSplit split = serializer.deserialize(0, serializer.serialize(new OtsInputSplit("ch", "17")));
        assertEquals("ch", split.splitId());
        assertEquals("17", split.getToken());
        try {
            // Bytes written at version 0 are refused when read as version 1.
            serializer.deserialize(1, serializer.serialize(split));
            fail("an unknown version must be rejected");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("Unrecognized OtsInputSplit version 1"));
        }
    }

    /** Each record as split:row@token, then the finished splits. */
    private static List<String> read(RecordsWithSplitIds<Tuple3<RowData, String, Long>> records) {
        List<String> read = new ArrayList<>();
        // Walks each split of the fetch in turn and reads its records until null; f1 is the token
        // after the record.
        for (String split = records.nextSplit(); split != null; split = records.nextSplit()) {
            for (Tuple3<RowData, String, Long> record = records.nextRecordFromSplit(); record != null;
                    record = records.nextRecordFromSplit()) {
                read.add(split + ":" + record.f0 + "@" + record.f1);
            }
        }
        // The finished split ids come last, after every record.
        read.add("finished:" + records.finishedSplits());
        return read;
    }

    private static List<String> assigned(TestingSplitEnumeratorContext<OtsInputSplit> context, int reader) {
        return sortedIds(context.getSplitAssignments().get(reader).getAssignedSplits());
    }

    private static List<String> sortedIds(java.util.Collection<OtsInputSplit> splits) {
        return splits.stream().map(OtsInputSplit::splitId).sorted().collect(Collectors.toList());
    }

    /** The channels that go to the reader at parallelism 2. */
    private static List<String> channelsOf(int reader, String... channels) {
        // Sorted to line up with sortedIds.
        return Arrays.stream(channels).filter(channel -> readerOf(channel) == reader).sorted()
                .collect(Collectors.toList());
    }

    private static int readerOf(String channel) {
        // The rule the expected assignments assume: the absolute hash of the channel id modulo the
        // parallelism of 2.
        return Math.abs(channel.hashCode()) % 2;
    }

    /** A tunnel with the listed open channels; a channel's checkpoint is cp-channel. */
    private static final class Channels implements OtsTunnelApi {

        /**
         * Mutable, so a test can open new channels between discoveries.
         */
        final List<String> channels;

        Channels(String... channels) {
            this.channels = new ArrayList<>(Arrays.asList(channels));
        }

        @Override
        public List<String> getOpenedChannels() {
            // Returns a copy, so the caller sees a snapshot of the channels open at the time of
            // the call.
            return new ArrayList<>(channels);
        }

        @Override
        public String getCheckpoint(String splitID) {
            // A fixed checkpoint per channel, so the test can tell which channel a token came
            // from.
            return "cp-" + splitID;
        }

        @Override
        public TunnelMeta getTunnelMeta() {
            // Only the channel list and checkpoints are served; this and the other tunnel
            // operations throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkpoint(String splitID, String token) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ReadRecordsResponse readRecords(String splitID, String token) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void createTunnel(TunnelType tunnelType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void deleteTunnel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {}
    }
}
