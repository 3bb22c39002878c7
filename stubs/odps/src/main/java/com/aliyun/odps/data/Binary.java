package com.aliyun.odps.data;

/** Stand-in for the ODPS SDK's Binary: a BINARY value. */
public class Binary {

    private final byte[] data;

    public Binary(byte[] data) {
        this.data = data;
    }

    public byte[] data() {
        return data;
    }

    public int length() {
        return data.length;
    }
}
