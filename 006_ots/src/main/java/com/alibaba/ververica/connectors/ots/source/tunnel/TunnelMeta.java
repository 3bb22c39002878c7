/*
 * Serializable holder for the instance, table, tunnel name and server-assigned tunnel ID of one
 * tunnel, built by OtsTunnelApiImpl after describing the tunnel.
 */
package com.alibaba.ververica.connectors.ots.source.tunnel;

import java.io.Serializable;

public class TunnelMeta implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so that OtsTunnelApiImpl reads tunnelID directly when building read and
	 * checkpoint requests.
	 */
	String instanceName;
	String tableName;
	String tunnelName;
	String tunnelID;

	public TunnelMeta(String instanceName, String tableName, String tunnelName, String tunnelID) {
		this.instanceName = instanceName;
		this.tableName = tableName;
		this.tunnelName = tunnelName;
		this.tunnelID = tunnelID;
	}

	@Override
	public String toString() {
		return String.format("instance:%s-table:%s-tunnelName:%s-tunnelID:%s",
				this.instanceName,
				this.tableName,
				this.tunnelName,
				this.tunnelID
		);
	}
}
