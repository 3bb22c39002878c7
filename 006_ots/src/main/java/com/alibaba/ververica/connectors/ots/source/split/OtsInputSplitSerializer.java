/*
 * Turns an OtsInputSplit into bytes and back for Flink checkpoints: the split ID, then the token,
 * each as a modified-UTF-8 string, under version 0.
 */
package com.alibaba.ververica.connectors.ots.source.split;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.flink.core.io.SimpleVersionedSerializer;

public class OtsInputSplitSerializer implements SimpleVersionedSerializer<OtsInputSplit> {
	private static final int CURRENT_VERSION = 0;

	@Override
	public int getVersion() {
		return CURRENT_VERSION;
	}

	@Override
	public byte[] serialize(OtsInputSplit split) throws IOException {
		try (final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		     final DataOutputStream out = new DataOutputStream(baos)
		) {
			// The write order must match the read order in deserialize. writeUTF throws on a null
			// string, and also on a string longer than 65535 encoded bytes.
			out.writeUTF(split.splitId());
			out.writeUTF(split.getToken());
			out.flush();
			return baos.toByteArray();
		}
	}

	@Override
	public OtsInputSplit deserialize(int version, byte[] serialized) throws IOException {
		// Only version 0 exists, so bytes written under any other version number are rejected
		// rather than misread.
		if (version != CURRENT_VERSION) {
			throw new IllegalArgumentException(String.format("Unrecognized OtsInputSplit version %s, current version is %s", version, CURRENT_VERSION));
		}
		try (ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
		     DataInputStream in = new DataInputStream(bais)
		) {
			String splitID = in.readUTF();
			String token = in.readUTF();
			return new OtsInputSplit(splitID, token);
		}
	}
}
