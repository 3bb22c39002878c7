package com.alibaba.ververica.connectors.ots.source.split;

/**
 * The state of a split while it is read: its id and the token after the last record emitted. It
 * keeps its own token, apart from the split that the split reader moves ahead of it.
 */
public class OtsInputSplitState {

    private final String splitId;
    private String token;

    public OtsInputSplitState(OtsInputSplit split) {
        this.splitId = split.splitId();
        this.token = split.getToken();
    }

    public String splitId() {
        return splitId;
    }

    public void setOffset(String token) {
        this.token = token;
    }

    /** A new split that resumes after the last record emitted. */
    public OtsInputSplit toOtsInputSplit() {
        return new OtsInputSplit(splitId, token);
    }
}
