package com.aliyun.odps.data;

import com.aliyun.odps.type.StructTypeInfo;

import java.util.List;

/** Stand-in for the ODPS SDK's SimpleStruct: a STRUCT value of a struct type. */
public class SimpleStruct implements Struct {

    private final StructTypeInfo typeInfo;
    private final List<Object> values;

    public SimpleStruct(StructTypeInfo typeInfo, List<Object> values) {
        this.typeInfo = typeInfo;
        this.values = values;
    }

    @Override
    public int getFieldCount() {
        return typeInfo.getFieldCount();
    }

    @Override
    public Object getFieldValue(int index) {
        return values.get(index);
    }
}
