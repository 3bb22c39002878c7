/*
 * Implements OtsTunnelApi over the table store tunnel client, built from an OtsConnectionParam.
 * The client provider is created lazily on the first remote call and is not serialized, so an
 * instance shipped to another task builds its own client there. Tunnel metadata, including the
 * tunnel ID, is fetched only when the constructor is asked to prefetch it. checkpoint,
 * getCheckpoint and readRecords all need that ID, so they require a prefetching instance. Each
 * call is logged and sent under one fixed client tag.
 */
package com.alibaba.ververica.connectors.ots.source.tunnel;

import com.alibaba.ververica.connectors.ots.source.OtsConnectionParam;
import com.alibaba.ververica.connectors.ots.source.reader.OtsSplitReader;
import com.alicloud.openservices.tablestore.ClientException;
import com.alicloud.openservices.tablestore.TableStoreException;
import com.alicloud.openservices.tablestore.TunnelClientInterface;
import com.alicloud.openservices.tablestore.model.tunnel.ChannelInfo;
import com.alicloud.openservices.tablestore.model.tunnel.ChannelStatus;
import com.alicloud.openservices.tablestore.model.tunnel.CreateTunnelRequest;
import com.alicloud.openservices.tablestore.model.tunnel.DeleteTunnelRequest;
import com.alicloud.openservices.tablestore.model.tunnel.DescribeTunnelRequest;
import com.alicloud.openservices.tablestore.model.tunnel.DescribeTunnelResponse;
import com.alicloud.openservices.tablestore.model.tunnel.StreamTunnelConfig;
import com.alicloud.openservices.tablestore.model.tunnel.TunnelType;
import com.alicloud.openservices.tablestore.model.tunnel.internal.CheckpointRequest;
import com.alicloud.openservices.tablestore.model.tunnel.internal.GetCheckpointRequest;
import com.alicloud.openservices.tablestore.model.tunnel.internal.GetCheckpointResponse;
import com.alicloud.openservices.tablestore.model.tunnel.internal.ReadRecordsRequest;
import com.alicloud.openservices.tablestore.model.tunnel.internal.ReadRecordsResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtsTunnelApiImpl implements OtsTunnelApi {
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(OtsTunnelApiImpl.class);

	private static final String VVR_CLIENT_TAG = "vvr-client";

	private OtsConnectionParam param;

	/**
	 * Transient and lazily created in getTunnelClient, so it is null after construction and after
	 * deserialization until the first remote call.
	 */
	private transient OtsTunnelClientProvider provider;

	/**
	 * Null unless the constructor fetched it; checkpoint, getCheckpoint and readRecords
	 * dereference meta.tunnelID and would fail with a NullPointerException without it.
	 */
	private TunnelMeta meta;

	/**
	 * A blank tunnel name is rejected before any remote call. With preFetchMeta set, the
	 * constructor describes the tunnel straight away, so a missing tunnel fails here and not on
	 * the first read.
	 */
	public OtsTunnelApiImpl(final OtsConnectionParam param, boolean preFetchMeta) throws TableStoreException, ClientException {
		LOG.info("OtsTunnelApiImpl init");
		Preconditions.checkArgument(!StringUtils.isNullOrWhitespaceOnly(param.getTunnelName()), "tunnel name must not empty!");
		this.param = param;

		if (preFetchMeta) {
			fetchMeta();
			LOG.info("Tunnel detail: {}", this.meta.toString());
		}
	}

	private void fetchMeta() {
		DescribeTunnelRequest describeTunnelRequest = new DescribeTunnelRequest(this.param.getTableName(), this.param.getTunnelName());
		DescribeTunnelResponse describeTunnelResponse = getTunnelClient().describeTunnel(describeTunnelRequest);
		// The describe call does not throw when the tunnel is missing; a null tunnel info is
		// treated as absence instead.
		if (describeTunnelResponse.getTunnelInfo() == null) {
			throw new IllegalArgumentException(String.format("tunnel not exist %s", param.getTunnelName()));
		}

		this.meta = new TunnelMeta(this.param.getInstanceName(), this.param.getTableName(),
				this.param.getTunnelName(), describeTunnelResponse.getTunnelInfo().getTunnelId());
	}

	@Override
	public TunnelMeta getTunnelMeta() {
		LOG.info("request get tunnel meta");
		return this.meta;
	}

	@Override
	public List<String> getOpenedChannels() {
		LOG.info("request get opened channels");
		DescribeTunnelRequest describeTunnelRequest = new DescribeTunnelRequest(this.param.getTableName(), this.param.getTunnelName());
		DescribeTunnelResponse describeTunnelResponse = getTunnelClient().describeTunnel(describeTunnelRequest);
		List<String> channels = new ArrayList<>();
		// Channels in any other status are skipped, so the returned list may be empty even though
		// the tunnel exists.
		for (ChannelInfo ci : describeTunnelResponse.getChannelInfos()) {
			if (ci.getChannelStatus() == ChannelStatus.OPEN) {
				channels.add(ci.getChannelId());
			}
		}
		return channels;
	}

	@Override
	public void checkpoint(String splitID, String token) {
		LOG.info(String.format("checkpoint splitID [%s] token [%s]", splitID, token));

		CheckpointRequest checkpointRequest = new CheckpointRequest(this.meta.tunnelID, VVR_CLIENT_TAG, splitID, token, 0L);
		getTunnelClient().checkpoint(checkpointRequest);

	}

	@Override
	public String getCheckpoint(String splitID) {
		LOG.info(String.format("request get checkpoint [%s]", splitID));

		GetCheckpointRequest getCheckpointRequest = new GetCheckpointRequest(this.meta.tunnelID, VVR_CLIENT_TAG, splitID);
		GetCheckpointResponse getCheckpointResponse = getTunnelClient().getCheckpoint(getCheckpointRequest);

		LOG.info(String.format("getCheckpoint splitID [%s] checkpoint [%s]", splitID, getCheckpointResponse.getCheckpoint()));

		return getCheckpointResponse.getCheckpoint();
	}

	@Override
	public ReadRecordsResponse readRecords(String splitID, String token) {
		LOG.info(String.format("request read records splitID [%s] token [%s]", splitID, token));

		// The split ID is passed as the channel ID, so each split reads exactly one tunnel
		// channel.
		ReadRecordsRequest readRecordsRequest = new ReadRecordsRequest(this.meta.tunnelID, VVR_CLIENT_TAG, splitID, token);
		ReadRecordsResponse readRecordsResponse = getTunnelClient().readRecords(readRecordsRequest);
		// 当ots返回next token为null时,设置finish token
		if (null == readRecordsResponse.getNextToken()) {
			// Using a non-null sentinel keeps the token storable in OtsInputSplit, whose
			// serializer cannot write null. Callers must treat OTS_FINISHED as end of channel.
			readRecordsResponse.setNextToken(OtsSplitReader.OTS_FINISHED);
		}
		return readRecordsResponse;
	}

	@Override
	public void createTunnel(TunnelType tunnelType) {
		LOG.info("request create tunnel");
		CreateTunnelRequest createTunnelRequest = new CreateTunnelRequest(this.param.getTableName(), this.param.getTunnelName(), tunnelType);
		StreamTunnelConfig streamTunnelConfig = new StreamTunnelConfig();
		createTunnelRequest.setStreamTunnelConfig(streamTunnelConfig);
		// A tunnel that already exists is accepted, which makes repeated creation harmless; every
		// other table store error is logged and rethrown.
		try {
			getTunnelClient().createTunnel(createTunnelRequest);
		} catch (TableStoreException e) {
			if (!e.getErrorCode().equals("OTSTunnelExist")) {
				LOG.error("request create tunnel failed", e);
				throw e;
			} else {
				LOG.warn("tunnel already exists");
			}

		}
	}

	@Override
	public void deleteTunnel() {
		LOG.info("request delete tunnel");
		DeleteTunnelRequest request = new DeleteTunnelRequest(this.param.getTableName(),
				this.param.getTunnelName()
		);
		try {
			getTunnelClient().deleteTunnel(request);
		} catch (TableStoreException e) {
			// The error is swallowed only when the code is OTSParameterInvalid and the message
			// also says the tunnel does not exist; either condition alone is rethrown, so deleting
			// an absent tunnel is a no-op.
			if (!e.getErrorCode().equals("OTSParameterInvalid") || !e.getMessage().contains("tunnel not exist")) {
				LOG.error("request delete tunnel failed", e);
				throw e;
			} else {
				LOG.warn("tunnel not exists");
			}

		}
	}

	@Override
	public void close() {
		// no provider is made before the first remote call
		if (provider != null) {
			provider.shutdownAndSetNull();
		}
	}

	/**
	 * Synchronized so that concurrent callers share one provider instead of each creating its own.
	 */
	synchronized TunnelClientInterface getTunnelClient() {
		if (null == provider) {
			provider = new OtsTunnelClientProvider(param);
		}
		return provider.getClient();
	}

	@Override
	public String toString() {
		// Leaves out the tunnel ID, so it works even when the metadata was never fetched.
		return String.format("instance:%s-table:%s-tunnelName:%s",
				this.param.getInstanceName(),
				this.param.getTableName(),
				this.param.getTunnelName()
		);
	}
}
