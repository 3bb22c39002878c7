package com.alibaba.ververica.connectors.common.source;

import com.alibaba.ververica.connectors.common.source.reader.Interruptible;
import com.alibaba.ververica.connectors.common.source.reader.RecordReader;

import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.typeinfo.PrimitiveArrayTypeInfo;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.source.RichParallelSourceFunction;
import org.apache.flink.util.ExceptionUtils;
import org.apache.flink.util.InstantiationUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A parallel source whose subtasks each read some input splits of the source, one reader and one
 * thread per split, and keep each split's cursor in union state so that a restored job, at any
 * parallelism, continues where it stopped.
 *
 * @param <T> the type of the records
 * @param <CURSOR> the position in a split
 */
public abstract class AbstractDynamicParallelSource<T, CURSOR extends Serializable>
        extends RichParallelSourceFunction<T> implements CheckpointedFunction {

    private static final long serialVersionUID = 1L;

    private boolean exitAfterReadFinished = false;

    private transient ListState<byte[]> progressState;
    /** The progress in the state restored from, or null on a fresh start. */
    private transient List<InnerProgress<CURSOR>> restoredProgress;
    /** The progress of each split this subtask holds: read ones first, in reader order. */
    private transient List<InnerProgress<CURSOR>> progress;
    private transient List<RecordReader<T, CURSOR>> readers;
    private transient List<Thread> readerThreads;
    private transient CountDownLatch cancelled;
    private transient volatile boolean running;

    /** The partitions of the source, in the order that partition numbers refer to. */
    public abstract List<String> getPartitionList() throws Exception;

    public abstract RecordReader<T, CURSOR> createReader(Configuration config) throws IOException;

    /** The splits a subtask reads on a fresh start. */
    public abstract InputSplit[] createInputSplitsForCurrentSubTask(
            int numberOfParallelSubTasks, int indexOfThisSubTask) throws IOException;

    /** The splits a subtask reads after a restore, each with the cursor to continue at. */
    public abstract List<Tuple2<InputSplit, CURSOR>> reAssignInputSplitsForCurrentSubTask(
            int numberOfParallelSubTasks, int indexOfThisSubTask, List<InnerProgress<CURSOR>> allSplitsInState)
            throws IOException;

    /** Splits that a subtask does not read after a restore but keeps in its state. */
    public List<Tuple2<InputSplit, CURSOR>> reserveInputSplitsForCurrentSubTask(
            int numberOfParallelSubTasks, int indexOfThisSubTask, List<InnerProgress<CURSOR>> allSplitsInState)
            throws IOException {
        return new ArrayList<>();
    }

    /** Ends the source once all its readers are finished, instead of idling until cancelled. */
    public void enableExitAfterReadFinished() {
        this.exitAfterReadFinished = true;
    }

    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        progressState =
                context.getOperatorStateStore()
                        .getUnionListState(
                                new ListStateDescriptor<>(
                                        "source-progress", PrimitiveArrayTypeInfo.BYTE_PRIMITIVE_ARRAY_TYPE_INFO));
        if (context.isRestored()) {
            restoredProgress = new ArrayList<>();
            for (byte[] bytes : progressState.get()) {
                restoredProgress.add(InstantiationUtil.deserializeObject(bytes, getClass().getClassLoader()));
            }
        }
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        int parallelism = getRuntimeContext().getTaskInfo().getNumberOfParallelSubtasks();
        int index = getRuntimeContext().getTaskInfo().getIndexOfThisSubtask();
        List<Tuple2<InputSplit, CURSOR>> splits = new ArrayList<>();
        List<Tuple2<InputSplit, CURSOR>> reserved = new ArrayList<>();
        if (restoredProgress == null) {
            for (InputSplit split : createInputSplitsForCurrentSubTask(parallelism, index)) {
                splits.add(Tuple2.of(split, null));
            }
        } else {
            splits.addAll(reAssignInputSplitsForCurrentSubTask(parallelism, index, restoredProgress));
            reserved = reserveInputSplitsForCurrentSubTask(parallelism, index, restoredProgress);
        }
        running = true;
        cancelled = new CountDownLatch(1);
        readers = new ArrayList<>();
        progress = new ArrayList<>();
        for (Tuple2<InputSplit, CURSOR> split : splits) {
            RecordReader<T, CURSOR> reader = createReader(parameters);
            readers.add(reader);
            // open sets the reader to its start position, so the restored one is set after it
            reader.open(split.f0, getRuntimeContext());
            if (split.f1 != null) {
                reader.seek(split.f1);
            }
            progress.add(new InnerProgress<>(split.f0, reader.getProgress()));
        }
        for (Tuple2<InputSplit, CURSOR> split : reserved) {
            progress.add(new InnerProgress<>(split.f0, split.f1));
        }
    }

    @Override
    public void run(SourceContext<T> ctx) throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        readerThreads = new ArrayList<>();
        for (int i = 0; i < readers.size(); i++) {
            final RecordReader<T, CURSOR> reader = readers.get(i);
            final InnerProgress<CURSOR> splitProgress = progress.get(i);
            Thread thread =
                    new Thread(
                            () -> {
                                try {
                                    while (running && reader.next()) {
                                        synchronized (ctx.getCheckpointLock()) {
                                            ctx.collect(reader.getMessage());
                                            splitProgress.cursor = reader.getProgress();
                                        }
                                    }
                                } catch (Throwable t) {
                                    if (running && failure.compareAndSet(null, t)) {
                                        cancel();
                                    }
                                }
                            },
                            getRuntimeContext().getTaskInfo().getTaskNameWithSubtasks() + "-reader-" + i);
            thread.setDaemon(true);
            readerThreads.add(thread);
            thread.start();
        }
        for (Thread thread : readerThreads) {
            thread.join();
        }
        if (failure.get() != null) {
            ExceptionUtils.rethrowException(failure.get());
        }
        if (!exitAfterReadFinished) {
            cancelled.await();
        }
    }

    @Override
    public void cancel() {
        running = false;
        if (readers != null) {
            for (RecordReader<T, CURSOR> reader : readers) {
                if (reader instanceof Interruptible) {
                    ((Interruptible) reader).interrupt();
                }
            }
        }
        if (readerThreads != null) {
            readerThreads.forEach(Thread::interrupt);
        }
        if (cancelled != null) {
            cancelled.countDown();
        }
    }

    @Override
    public void close() throws IOException {
        cancel();
        if (readers != null) {
            for (RecordReader<T, CURSOR> reader : readers) {
                reader.close();
            }
            readers = null;
        }
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        progressState.clear();
        for (InnerProgress<CURSOR> splitProgress : progress) {
            progressState.add(InstantiationUtil.serializeObject(splitProgress));
        }
    }

    /** An input split with the cursor to continue reading it at. */
    public static class InnerProgress<CURSOR> implements Serializable {

        private static final long serialVersionUID = 1L;

        private final InputSplit inputSplit;
        private CURSOR cursor;

        public InnerProgress(InputSplit inputSplit, CURSOR cursor) {
            this.inputSplit = inputSplit;
            this.cursor = cursor;
        }

        public InputSplit getInputSplit() {
            return inputSplit;
        }

        public CURSOR getCursor() {
            return cursor;
        }
    }
}
