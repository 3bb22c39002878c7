package com.alicloud.openservices.tablestore.model.tunnel.internal;

/** Stand-in for the table store SDK's GetCheckpointResponse: a stored position, or the channel's start. */
public class GetCheckpointResponse {

    private final String checkpoint;

    public GetCheckpointResponse(String checkpoint) {
        this.checkpoint = checkpoint;
    }

    public String getCheckpoint() {
        return checkpoint;
    }
}
