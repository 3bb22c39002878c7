package com.aliyun.odps;

/** Stand-in for the ODPS SDK's OdpsType: the kinds of ODPS column types. */
public enum OdpsType {
    BOOLEAN,
    TINYINT,
    SMALLINT,
    INT,
    BIGINT,
    FLOAT,
    DOUBLE,
    DECIMAL,
    INTERVAL_YEAR_MONTH,
    INTERVAL_DAY_TIME,
    STRING,
    CHAR,
    VARCHAR,
    BINARY,
    JSON,
    DATE,
    DATETIME,
    TIMESTAMP,
    ARRAY,
    MAP,
    STRUCT,
    VOID
}
