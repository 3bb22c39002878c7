package org.apache.flink.table.connector;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for OptionSnapshot, a type that a vendor fork of Apache Flink adds: the options of a
 * table as a job saw them, kept to migrate them when the job is upgraded.
 */
public class OptionSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> options;

    public OptionSnapshot(Map<String, String> options) {
        this.options = new HashMap<>(options);
    }

    /** The options, which can be changed. */
    public Map<String, String> getOptions() {
        return options;
    }
}
