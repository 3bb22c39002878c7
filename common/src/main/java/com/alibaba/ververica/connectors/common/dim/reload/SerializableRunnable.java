package com.alibaba.ververica.connectors.common.dim.reload;

import java.io.Serializable;

/** A task that is shipped with a function and run on the task manager. */
public abstract class SerializableRunnable implements Runnable, Serializable {

    private static final long serialVersionUID = 1L;
}
