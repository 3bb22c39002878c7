/*
 * Hands each tunnel call to the in-memory store of its endpoint and instance, ignoring
 * credentials, token and configuration.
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

import java.util.concurrent.ExecutorService;

/** Stand-in for the table store SDK's TunnelClient: tunnels of the in-memory store. */
public class TunnelClient extends InMemoryClient implements TunnelClientInterface {

    /** How long a read that found nothing new waits before it answers, as a server would. */
    private static final long EMPTY_READ_WAIT_MS = 20;

    public TunnelClient(
            String endpoint,
            String accessKeyId,
            String accessKeySecret,
            String instanceName,
            ClientConfiguration configuration,
            String securityToken,
            ExecutorService callbackExecutor) {
        super(endpoint, instanceName, callbackExecutor);
    }

    @Override
    public void createTunnel(CreateTunnelRequest request) {
        store().createTunnel(request.getTableName(), request.getTunnelName(), request.getTunnelType());
    }

    @Override
    public DescribeTunnelResponse describeTunnel(DescribeTunnelRequest request) {
        return store().describeTunnel(request.getTableName(), request.getTunnelName());
    }

    @Override
    public void deleteTunnel(DeleteTunnelRequest request) {
        store().deleteTunnel(request.getTableName(), request.getTunnelName());
    }

    @Override
    public GetCheckpointResponse getCheckpoint(GetCheckpointRequest request) {
        return new GetCheckpointResponse(
                store().getCheckpoint(request.getTunnelId(), request.getChannelId()));
    }

    @Override
    public void checkpoint(CheckpointRequest request) {
        store().checkpoint(request.getTunnelId(), request.getChannelId(), request.getCheckpoint());
    }

    @Override
    public ReadRecordsResponse readRecords(ReadRecordsRequest request) {
        ReadRecordsResponse response =
                store().readRecords(request.getTunnelId(), request.getChannelId(), request.getToken());
        // An empty read that stays at the same token sleeps, so a consumer polling in a loop
        // doesn't spin; an ended BaseData channel answers a null token and isn't delayed.
        if (response.getRecords().isEmpty() && request.getToken().equals(response.getNextToken())) {
            try {
                Thread.sleep(EMPTY_READ_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return response;
    }
}
