/*
 * Reads change records from the tunnel for every assigned split and turns them into rows tagged
 * with a resume token and a timestamp. Splits sit in one queue. fetch takes them from the head in
 * turn, reads one response per visit, advances the split's token in place and puts the split back
 * at the tail. It stops when the queue empties, the batch size is reached, ten seconds pass or
 * wakeUp is called, and a split leaves the queue once its token becomes the finished marker. Rows
 * are handed to Flink in an OtsSplitRecords batch grouped by split id, with finished splits listed
 * alongside, while read latency and row counts go to metrics.
 */
package com.alibaba.ververica.connectors.ots.source.reader;

import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.source.StreamRecordParser;
import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplit;
import com.alibaba.ververica.connectors.ots.source.tunnel.OtsTunnelApi;
import com.alicloud.openservices.tablestore.model.StreamRecord;
import com.alicloud.openservices.tablestore.model.tunnel.internal.ReadRecordsResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.Gauge;
import org.apache.flink.metrics.SimpleCounter;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link OtsSplitReader} implements {@link
 * org.apache.flink.connector.base.source.reader.splitreader.SplitReader} which is responsible for
 * fetching the elements from the {@link OtsInputSplit}s.
 */
public class OtsSplitReader<T> implements SplitReader<Tuple3<T, String, Long>, OtsInputSplit> {
    private static final Logger LOG = LoggerFactory.getLogger(OtsSplitReader.class);

    /**
     * Token value that marks a split as fully read. It is matched against the tunnel's next token
     * and is also what the source reader checkpoints for a finished split.
     */
    public static final String OTS_FINISHED = "finished";
    /**
     * Milliseconds, compared against currentTimeMillis. It is checked only between reads, so one
     * slow readRecords call can run past it.
     */
    private static final long DATA_FETCH_TIMEOUT = 10000;

    private final OtsConnectionParam param;
    private final OtsTunnelApi tunnelApi;

    private final StreamRecordParser parser;

    private final int subtaskId;
    /**
     * Active splits in round-robin order. The split objects are mutated: fetchOts overwrites each
     * one's token after a read.
     */
    private Queue<OtsInputSplit> splitList;

    /**
     * Rows read by this reader since it was built; used only in log lines.
     */
    private long totalCount;

    /**
     * Volatile because wakeUp is called from a thread other than the fetching one. fetch checks it
     * before each read and resets it on return.
     */
    private volatile boolean wakeup = false;

    private DoubleGauge latencyGauge;
    private Counter readCounter;

    public OtsSplitReader(
            OtsTunnelApi api,
            OtsConnectionParam param,
            StreamRecordParser parser,
            SourceReaderContext context) {
        LOG.info("ots split reader init: {}", context.getIndexOfSubtask());
        this.param = param;
        this.tunnelApi = api;
        this.parser = parser;
        this.subtaskId = context.getIndexOfSubtask();
        this.splitList = new LinkedList<>();
        this.totalCount = 0;

        // Holds the duration of the most recent read, in microseconds.
        this.latencyGauge =
                context.metricGroup()
                        .addGroup("input")
                        .addGroup("ots")
                        .gauge("readLatency", new DoubleGauge());
        this.readCounter =
                context.metricGroup()
                        .addGroup("input")
                        .addGroup("ots")
                        .counter("readCounter", new SimpleCounter());
    }

    @Override
    public RecordsWithSplitIds<Tuple3<T, String, Long>> fetch() {
        OtsSplitRecords<Tuple3<T, String, Long>> recordsBySplits = new OtsSplitRecords<>();
        int batchCount = 0;
        long startTime = System.currentTimeMillis();

        // read the splits in turn until the batch is full, the timeout passes or a wakeup comes
        while (!splitList.isEmpty()
                && batchCount < param.getBatchSize()
                && System.currentTimeMillis() - startTime <= DATA_FETCH_TIMEOUT
                && !wakeup) {
            try {
                OtsInputSplit currentSplit = splitList.poll();

                // A split whose token is already the finished marker is reported finished without
                // a tunnel call and is not put back in the queue.
                if (OTS_FINISHED.equals(currentSplit.getToken())) {
                    recordsBySplits.addFinishedSplit(currentSplit.splitId());
                } else {
                    int fetchCount = fetchOts(currentSplit, recordsBySplits);
                    batchCount += fetchCount;
                    totalCount += fetchCount;
                    if (fetchCount > 0) {
                        LOG.info(
                                String.format(
                                        "reader[%d] complete one time of ots fetch with data, splitID [%s], fetchCount [%d], batchCount [%d], totalCount [%d]",
                                        subtaskId,
                                        currentSplit.splitId(),
                                        fetchCount,
                                        batchCount,
                                        totalCount));
                    }

                    // fetchOts has already replaced the split's token with the response's next
                    // token, so this check sees the new value.
                    if (!OTS_FINISHED.equals(currentSplit.getToken())) {
                        // Re-queued at the tail so the other splits are read before this one
                        // again. With a single split, the same split is read repeatedly within one
                        // fetch, and each response appends to the same collection.
                        splitList.add(currentSplit);
                    } else {
                        recordsBySplits.addFinishedSplit(currentSplit.splitId());
                    }
                }
            } catch (Exception e) {
                // Any read or parse failure ends the fetch with an unchecked exception, and the
                // records gathered in this batch are not returned.
                LOG.warn("Failed to read record", e);
                throw new RuntimeException(e);
            }
        }

        // Only the split at the head of the queue, the next to be read, is checkpointed to the
        // tunnel with its current token. When no active split remains, nothing is sent.
        Iterator<OtsInputSplit> splitIterator = splitList.iterator();
        if (splitIterator.hasNext()) {
            OtsInputSplit split = splitIterator.next();
            tunnelApi.checkpoint(split.splitId(), split.getToken());
        }
        // Cleared here so a wakeUp that stopped this fetch does not also stop the next one.
        wakeup = false;

        // Must run before the batch is returned, because nextSplit walks the iterator set here.
        recordsBySplits.prepareForRead();
        return recordsBySplits;
    }

    private int fetchOts(
            OtsInputSplit currentSplit, OtsSplitRecords<Tuple3<T, String, Long>> recordsBySplits)
            throws Exception {
        int fetchCount = 0;
        // Timing spans the tunnel read and the lookup of the split's collection. The gauge gets
        // microseconds, and a zero difference is not reported.
        long beforeRead = System.nanoTime();
        ReadRecordsResponse resp =
                tunnelApi.readRecords(currentSplit.splitId(), currentSplit.getToken());
        List<StreamRecord> records = resp.getRecords();
        // The lookup creates an empty entry even when the response yields no rows, so the split
        // still shows up in nextSplit with no records.
        Collection<Tuple3<T, String, Long>> recordsForSplit =
                recordsBySplits.recordsForSplit(currentSplit.splitId());
        long readCost = System.nanoTime() - beforeRead;
        if (readCost > 0) {
            latencyGauge.report(readCost / 1000);
        }

        Tuple3<T, String, Long> last = null;
        // Records that the parser turns into null are skipped and not counted.
        for (StreamRecord record : records) {
            GenericRowData row = parser.extractStreamRecord(record);
            if (row != null) {
                // A row carries the token this response was read from, so an offset taken after it
                // reads the response again; only the last row carries the next token.
                last = new Tuple3<T, String, Long>(
                        (T) row,
                        currentSplit.getToken(),
                        record.getSequenceInfo().getTimestamp() / 1000);
                // The record's sequence-info timestamp, divided by 1000, becomes the timestamp
                // that the emitter passes to collect.
                recordsForSplit.add(last);
                readCounter.inc();
                ++fetchCount;
            }
        }
        // Example: a response read at token A with next token B and three rows gives tuples tagged
        // A, A, B. If every row was skipped, no tuple carries B, but the split still advances to B
        // below.
        if (last != null) {
            last.f1 = resp.getNextToken();
        }
        if (fetchCount > 0) {
            LOG.info(
                    String.format(
                            "reader [%d] fetch ots with data: splitID [%s] beforeToken [%s] nextToken [%s] fetch size [%d] split size [%d]",
                            subtaskId,
                            currentSplit.splitId(),
                            currentSplit.getToken(),
                            resp.getNextToken(),
                            fetchCount,
                            recordsForSplit.size()));
        }
        // The token advances even when no row was produced, so an empty response still moves the
        // split forward. A next token equal to OTS_FINISHED ends the split in fetch.
        currentSplit.setToken(resp.getNextToken());
        return fetchCount;
    }

    @Override
    public void handleSplitsChanges(SplitsChange<OtsInputSplit> splitsChange) {
        // Only additions are handled. New splits join the tail of the queue, behind the splits
        // already being read.
        if (!(splitsChange instanceof SplitsAddition)) {
            throw new UnsupportedOperationException(
                    String.format(
                            "The SplitChange type of %s is not supported.",
                            splitsChange.getClass()));
        }

        LOG.info(String.format("Subtask %s got splits %s", subtaskId, splitsChange));
        splitList.addAll(splitsChange.splits());
    }

    @Override
    public void wakeUp() {
        this.wakeup = true;
    }

    @Override
    public void close() throws Exception {}

    @VisibleForTesting
    public Queue<OtsInputSplit> getInputSplits() {
        // Returns the live queue, not a copy.
        return this.splitList;
    }

    // ---------------- private helper class ------------------------
    private static class OtsSplitRecords<T> implements RecordsWithSplitIds<T> {

        /**
         * Rows per split id for one fetch. It is a HashMap, so splits are handed out in no fixed
         * order.
         */
        private final Map<String, Collection<T>> recordsBySplits;
        /**
         * Splits finished in this fetch, whether or not they have records in this batch.
         */
        private Set<String> finishedSplits;

        private Iterator<Map.Entry<String, Collection<T>>> splitIterator;
        private String currentSplitId;
        private Iterator<T> recordIterator;

        private OtsSplitRecords() {
            this.recordsBySplits = new HashMap<>();
            this.finishedSplits = new HashSet<>();
        }

        private void addFinishedSplit(String finishedSplit) {
            finishedSplits.add(finishedSplit);
        }

        private Collection<T> recordsForSplit(String splitId) {
            return recordsBySplits.computeIfAbsent(splitId, id -> new ArrayList<>());
        }

        private void prepareForRead() {
            splitIterator = recordsBySplits.entrySet().iterator();
        }

        @Nullable
        @Override
        public String nextSplit() {
            // Once the splits run out, both cursors are reset to null, so nextRecordFromSplit
            // fails its check instead of reading a stale split.
            if (splitIterator.hasNext()) {
                Map.Entry<String, Collection<T>> entry = splitIterator.next();
                currentSplitId = entry.getKey();
                recordIterator = entry.getValue().iterator();
                return currentSplitId;
            } else {
                currentSplitId = null;
                recordIterator = null;
                return null;
            }
        }

        @Nullable
        @Override
        public T nextRecordFromSplit() {
            Preconditions.checkNotNull(
                    currentSplitId,
                    "Make sure nextSplit() did not return null before "
                            + "iterate over the records split.");
            // Null tells the caller the current split has no more records, and it moves on with
            // nextSplit.
            if (recordIterator.hasNext()) {
                return recordIterator.next();
            } else {
                return null;
            }
        }

        @Override
        public Set<String> finishedSplits() {
            return finishedSplits;
        }
    }

    /**
     * A gauge metrics impl that report double value.
     * */
    public static class DoubleGauge implements Gauge<Double> {
        /**
         * Last reported value; it stays 0.0 until report is first called.
         */
        private double value;

        void report(long value) {
            this.value = value * 1.0;
        }

        void report(double value) {
            this.value = value;
        }

        @Override
        public Double getValue() {
            return value;
        }
    }
}
