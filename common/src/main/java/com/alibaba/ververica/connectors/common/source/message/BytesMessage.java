package com.alibaba.ververica.connectors.common.source.message;

/** A message whose payload is bytes, such as a message queue's message body. */
public class BytesMessage extends RawMessage<byte[]> {

    private static final long serialVersionUID = 1L;
}
