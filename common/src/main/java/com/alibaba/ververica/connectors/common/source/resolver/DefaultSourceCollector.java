package com.alibaba.ververica.connectors.common.source.resolver;

import com.alibaba.ververica.connectors.common.source.message.RawMessage;

import java.io.Serializable;

/** Turns messages read from a source into rows. */
public class DefaultSourceCollector {

    /** Reads the value of a metadata column from a message. */
    public interface MetadataConverter extends Serializable {

        Object read(RawMessage<?> message);
    }
}
