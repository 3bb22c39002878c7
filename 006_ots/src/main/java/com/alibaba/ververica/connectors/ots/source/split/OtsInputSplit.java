/*
 * Serializable Flink source split that pairs a tunnel channel ID (the split ID) with the read
 * token to resume from, kept mutable so the token can be advanced as records are read.
 */
package com.alibaba.ververica.connectors.ots.source.split;

import java.io.Serializable;

import org.apache.flink.api.connector.source.SourceSplit;

public class OtsInputSplit implements SourceSplit, Serializable {
	private static final long serialVersionUID = 1L;
	private String splitID;
	/**
	 * Position to read the channel from next; it must stay non-null while stored, because
	 * OtsInputSplitSerializer writes it with writeUTF.
	 */
	private String token;

	public OtsInputSplit(String splitID, String token) {
		this.splitID = splitID;
		this.token = token;
	}

	public void setSplitID(String splitID) {
		this.splitID = splitID;
	}

	@Override
	public String splitId() {
		return this.splitID;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
