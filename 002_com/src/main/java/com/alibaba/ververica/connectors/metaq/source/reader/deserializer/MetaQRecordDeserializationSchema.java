package com.alibaba.ververica.connectors.metaq.source.reader.deserializer;

import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.apache.flink.annotation.PublicEvolving;
import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.util.Collector;

/**
 * Interface for the deserialization of MetaQRecord fetched from broker
 */
public interface MetaQRecordDeserializationSchema<T> extends Serializable, ResultTypeQueryable<T> {

    /**
     * Initialization method for the schema. It is called before the actual working methods {@link
     * #deserialize(List, Collector)} and thus suitable for one time setup work.
     *
     * <p>The provided {@link DeserializationSchema.InitializationContext} can be used to access additional features such as e.g. registering user metrics.
     *
     * @param context Contextual information that can be used during initialization.
     */
    @PublicEvolving
    default void open(DeserializationSchema.InitializationContext context) throws Exception {
    }

    /**
     * Deserializes the byte message.
     *
     * <p>Can output multiple records through the {@link Collector}. Note that number and size of
     * the produced records should be relatively small. Depending on the source implementation
     * records can be buffered in memory or collecting records might delay emitting checkpoint
     * barrier.
     *
     * @param messages The MetaQRecord to deserialize.
     * @param out      The collector to put the resulting messages.
     */
    @PublicEvolving
    void deserialize(List<MessageExt> messages, Collector<T> out)
        throws IOException;
}
