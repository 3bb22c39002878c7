package com.alibaba.ververica.connectors.common.source.reader;

/** A reader that can be told to stop reading from another thread. */
public interface Interruptible {

    void interrupt();
}
