/*
 * Declares only the tunnel calls that TunnelClient answers from the in-memory store, a part of the
 * SDK interface.
 */
package com.alicloud.openservices.tablestore;

import com.alicloud.openservices.tablestore.model.tunnel.CreateTunnelRequest;
import com.alicloud.openservices.tablestore.model.tunnel.DeleteTunnelRequest;
import com.alicloud.openservices.tablestore.model.tunnel.DescribeTunnelRequest;
import com.alicloud.openservices.tablestore.model.tunnel.DescribeTunnelResponse;
import com.alicloud.openservices.tablestore.model.tunnel.internal.CheckpointRequest;
import com.alicloud.openservices.tablestore.model.tunnel.internal.GetCheckpointRequest;
import com.alicloud.openservices.tablestore.model.tunnel.internal.GetCheckpointResponse;
import com.alicloud.openservices.tablestore.model.tunnel.internal.ReadRecordsRequest;
import com.alicloud.openservices.tablestore.model.tunnel.internal.ReadRecordsResponse;

/** Stand-in for the table store SDK's TunnelClientInterface: tunnels over a table's changes. */
public interface TunnelClientInterface {

    void createTunnel(CreateTunnelRequest request);

    DescribeTunnelResponse describeTunnel(DescribeTunnelRequest request);

    void deleteTunnel(DeleteTunnelRequest request);

    GetCheckpointResponse getCheckpoint(GetCheckpointRequest request);

    void checkpoint(CheckpointRequest request);

    ReadRecordsResponse readRecords(ReadRecordsRequest request);
}
