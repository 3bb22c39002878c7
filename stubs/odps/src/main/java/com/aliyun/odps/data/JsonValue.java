package com.aliyun.odps.data;

/** Stand-in for the ODPS SDK's JsonValue: a JSON value, whose toString is its JSON text. */
public interface JsonValue {}
