package com.aliyun.odps.data;

/** Stand-in for the ODPS SDK's Struct: a STRUCT value. */
public interface Struct {

    int getFieldCount();

    Object getFieldValue(int index);
}
