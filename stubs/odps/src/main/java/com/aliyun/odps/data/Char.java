package com.aliyun.odps.data;

/** Stand-in for the ODPS SDK's Char: a CHAR value of a column with a declared length. */
public class Char {

    private final String value;
    private final int length;

    public Char(String value, int length) {
        this.value = value;
        this.length = length;
    }

    public String getValue() {
        return value;
    }

    /** The declared length of the column. */
    public int getLength() {
        return length;
    }
}
