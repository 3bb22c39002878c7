package com.aliyun.odps.type;

import com.aliyun.odps.OdpsType;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the ODPS SDK's StructTypeInfo: a struct type with named fields. */
public class StructTypeInfo extends TypeInfo {

    private final List<String> fieldNames;

    public StructTypeInfo(List<String> fieldNames, List<TypeInfo> fieldTypeInfos) {
        super(OdpsType.STRUCT, typeName(fieldNames, fieldTypeInfos));
        // Field types live only in the type name; the SDK's StructTypeInfo also returns them.
        this.fieldNames = fieldNames;
    }

    public int getFieldCount() {
        return fieldNames.size();
    }

    private static String typeName(List<String> fieldNames, List<TypeInfo> fieldTypeInfos) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < fieldNames.size(); i++) {
            fields.add(fieldNames.get(i) + ":" + fieldTypeInfos.get(i).getTypeName());
        }
        return "STRUCT<" + String.join(",", fields) + ">";
    }
}
