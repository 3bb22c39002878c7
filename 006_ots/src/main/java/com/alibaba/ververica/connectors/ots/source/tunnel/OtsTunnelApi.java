/*
 * Operations the source needs from a table store tunnel: reading its metadata, listing open
 * channels, saving and loading per-channel tokens, reading records, and creating or deleting the
 * tunnel.
 */
package com.alibaba.ververica.connectors.ots.source.tunnel;

import com.alicloud.openservices.tablestore.model.tunnel.TunnelType;
import com.alicloud.openservices.tablestore.model.tunnel.internal.ReadRecordsResponse;

import java.io.Serializable;
import java.util.List;

public interface OtsTunnelApi extends Serializable {

	TunnelMeta getTunnelMeta();

	List<String> getOpenedChannels();

	void checkpoint(String splitID, String token);

	String getCheckpoint(String splitID);

	/**
	 * Returns the records at the token together with the token for the next read.
	 */
	ReadRecordsResponse readRecords(String splitID, String token) throws Exception;

	void createTunnel(TunnelType tunnelType);

	void deleteTunnel();

	void close();
}
