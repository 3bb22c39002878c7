/*
 * Builds a continuous Flink source that reads OTS rows through a tunnel and turns them into
 * RowData. The constructor prepares the produced type info, a StreamRecordParser and one
 * OtsTunnelApiImpl. That single tunnelApi field is handed to the enumerator, to each
 * OtsSourceReader and to each OtsSplitReader the readers create. The enumerator hands out
 * OtsInputSplit splits, and its state is checkpointed as OtsSourceEnumState. Readers pull Tuple3
 * elements through a blocking queue and emit them with OtsRecordEmitter.
 */
package com.alibaba.ververica.connectors.ots.source;

import com.alibaba.ververica.connectors.ots.source.enumerator.OtsSourceEnumState;
import com.alibaba.ververica.connectors.ots.source.enumerator.OtsSourceEnumStateSerializer;
import com.alibaba.ververica.connectors.ots.source.enumerator.OtsSourceEnumerator;
import com.alibaba.ververica.connectors.ots.source.reader.OtsRecordEmitter;
import com.alibaba.ververica.connectors.ots.source.reader.OtsSourceReader;
import com.alibaba.ververica.connectors.ots.source.reader.OtsSplitReader;
import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplit;
import com.alibaba.ververica.connectors.ots.source.split.OtsInputSplitSerializer;
import com.alibaba.ververica.connectors.ots.source.tunnel.OtsTunnelApi;
import com.alibaba.ververica.connectors.ots.source.tunnel.OtsTunnelApiImpl;

import java.util.List;
import java.util.function.Supplier;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.RowType;

/** OTS source. */
public class OtsSource
        implements Source<RowData, OtsInputSplit, OtsSourceEnumState>,
                ResultTypeQueryable<RowData> {
    private static final long serialVersionUID = 1L;
    /**
     * Internal RowData type info built from the physical row type, returned by getProducedType.
     */
    private TypeInformation<RowData> rowTypeInfo;
    /**
     * Built once from the row type, the table properties and the requested metadata keys; every
     * split reader gets this same parser instance.
     */
    private StreamRecordParser parser;
    private OtsConnectionParam param;
    private OtsTunnelApi tunnelApi;

    public OtsSource(RowType rowType, OtsConnectionParam param, List<String> metadataKeys) {
        this.rowTypeInfo = InternalTypeInfo.of(rowType);
        this.parser = new StreamRecordParser(rowType, param.getProperties(), metadataKeys);
        this.tunnelApi = new OtsTunnelApiImpl(param, true);
        this.param = param;
    }

    @Override
    public Boundedness getBoundedness() {
        // The source never ends, which matches SourceProvider.isBounded() returning false in
        // OtsTableSource.
        return Boundedness.CONTINUOUS_UNBOUNDED;
    }

    @Override
    public SourceReader<RowData, OtsInputSplit> createReader(SourceReaderContext readerContext) {
        // Each reader gets its own queue; every element carries a row together with its token and
        // timestamp.
        FutureCompletingBlockingQueue<RecordsWithSplitIds<Tuple3<RowData, String, Long>>>
                elementsQueue = new FutureCompletingBlockingQueue<>();
        OtsRecordEmitter<RowData> recordEmitter = new OtsRecordEmitter<>();

        // The connector-base reader calls this supplier whenever it needs a fetcher, and each call
        // builds a new OtsSplitReader over the shared tunnelApi, param and parser.
        Supplier<SplitReader<Tuple3<RowData, String, Long>, OtsInputSplit>> splitReaderSupplier =
                () -> new OtsSplitReader<RowData>(tunnelApi, param, parser, readerContext);
        return new OtsSourceReader<>(
                tunnelApi,
                elementsQueue,
                splitReaderSupplier,
                recordEmitter,
                param.getProperties(),
                readerContext);
    }

    @Override
    public SplitEnumerator<OtsInputSplit, OtsSourceEnumState> createEnumerator(
            SplitEnumeratorContext<OtsInputSplit> splitEnumeratorContext) {
        // Fresh start with no saved state; restoreEnumerator below uses the same constructor plus
        // the checkpointed OtsSourceEnumState.
        return new OtsSourceEnumerator(splitEnumeratorContext, tunnelApi);
    }

    @Override
    public SplitEnumerator<OtsInputSplit, OtsSourceEnumState> restoreEnumerator(
            SplitEnumeratorContext<OtsInputSplit> splitEnumeratorContext,
            OtsSourceEnumState otsSourceEnumState) {
        return new OtsSourceEnumerator(splitEnumeratorContext, tunnelApi, otsSourceEnumState);
    }

    @Override
    public SimpleVersionedSerializer<OtsInputSplit> getSplitSerializer() {
        // Writes split state into checkpoints and restores it from them, so its format has to stay
        // readable by OtsInputSplitSerializer across restarts.
        return new OtsInputSplitSerializer();
    }

    @Override
    public SimpleVersionedSerializer<OtsSourceEnumState> getEnumeratorCheckpointSerializer() {
        // Serializes the enumerator state that restoreEnumerator gets back after a failure.
        return new OtsSourceEnumStateSerializer();
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return this.rowTypeInfo;
    }
}
