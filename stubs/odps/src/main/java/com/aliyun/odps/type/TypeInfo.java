package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

/** Stand-in for the ODPS SDK's TypeInfo: the kind and the name of a column type. */
public class TypeInfo {

    private final OdpsType odpsType;
    private final String typeName;

    public TypeInfo(OdpsType odpsType, String typeName) {
        this.odpsType = odpsType;
        this.typeName = typeName;
    }

    public OdpsType getOdpsType() {
        return odpsType;
    }

    /** The type as ODPS writes it, such as {@code ARRAY<INT>}. */
    public String getTypeName() {
        return typeName;
    }
}
