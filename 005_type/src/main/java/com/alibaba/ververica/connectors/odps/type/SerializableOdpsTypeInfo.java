/*
 * Models an ODPS column type as a small tree of serializable objects. The base class holds only
 * the type kind, and the nested classes add a length, an element type, key and value types, or
 * named fields. getTypeName builds the type's text recursively, so an ARRAY of MAP from STRING to
 * BIGINT becomes ARRAY<MAP<STRING,BIGINT>>. toTypeInfo turns a node into the SDK's type object
 * when one is needed. No field holds an SDK TypeInfo, only enums, numbers, strings and lists of
 * nodes.
 */
package com.alibaba.ververica.connectors.odps.type;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.type.TypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A serializable description of an ODPS column type, which converters hold in place of the SDK's
 * {@link TypeInfo}. Types with parameters or nested types are described by the nested kinds.
 */
public class SerializableOdpsTypeInfo implements Serializable {

    /**
     * Each class fixes its own serialVersionUID of 1, so a serialized converter holding these
     * descriptions reads back while their fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The kind alone; for kinds with parameters or nested types, the subclasses supply the rest of
     * the name.
     */
    private final OdpsType odpsType;

    public SerializableOdpsTypeInfo(OdpsType odpsType) {
        this.odpsType = odpsType;
    }

    /** The SDK's type info of this type. */
    public TypeInfo toTypeInfo() {
        // Used for every kind except STRUCT, which overrides this. The name passed carries any
        // parameters, for example CHAR(10) rather than CHAR.
        return new TypeInfo(odpsType, getTypeName());
    }

    String getTypeName() {
        // The enum constant's name, for example INT. It is package-private, so code outside the
        // package reaches names only through toTypeInfo.
        return odpsType.name();
    }

    /** CHAR(length). */
    public static class CharTypeInfo extends SerializableOdpsTypeInfo {

        private static final long serialVersionUID = 1L;

        private final int length;

        public CharTypeInfo(int length) {
            super(OdpsType.CHAR);
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        @Override
        String getTypeName() {
            // A length of 10 gives CHAR(10).
            return "CHAR(" + length + ")";
        }
    }

    /** VARCHAR(length). */
    public static class VarcharTypeInfo extends SerializableOdpsTypeInfo {

        private static final long serialVersionUID = 1L;

        private final int length;

        public VarcharTypeInfo(int length) {
            super(OdpsType.VARCHAR);
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        @Override
        String getTypeName() {
            // A length of 20 gives VARCHAR(20).
            return "VARCHAR(" + length + ")";
        }
    }

    /** ARRAY&lt;element&gt;. */
    public static class ArrayTypeInfo extends SerializableOdpsTypeInfo {

        private static final long serialVersionUID = 1L;

        private final SerializableOdpsTypeInfo elementTypeInfo;

        public ArrayTypeInfo(SerializableOdpsTypeInfo elementTypeInfo) {
            super(OdpsType.ARRAY);
            this.elementTypeInfo = elementTypeInfo;
        }

        public SerializableOdpsTypeInfo getElementTypeInfo() {
            return elementTypeInfo;
        }

        @Override
        String getTypeName() {
            // Recurses into the element, so an INT element gives ARRAY<INT> and a nested array
            // gives ARRAY<ARRAY<INT>>.
            return "ARRAY<" + elementTypeInfo.getTypeName() + ">";
        }
    }

    /** MAP&lt;key,value&gt;. */
    public static class MapTypeInfo extends SerializableOdpsTypeInfo {

        private static final long serialVersionUID = 1L;

        private final SerializableOdpsTypeInfo keyTypeInfo;
        private final SerializableOdpsTypeInfo valueTypeInfo;

        public MapTypeInfo(
                SerializableOdpsTypeInfo keyTypeInfo, SerializableOdpsTypeInfo valueTypeInfo) {
            super(OdpsType.MAP);
            this.keyTypeInfo = keyTypeInfo;
            this.valueTypeInfo = valueTypeInfo;
        }

        public SerializableOdpsTypeInfo getKeyTypeInfo() {
            return keyTypeInfo;
        }

        public SerializableOdpsTypeInfo getValueTypeInfo() {
            return valueTypeInfo;
        }

        @Override
        String getTypeName() {
            // Both sides recurse, joined by a comma with no space, for example MAP<STRING,BIGINT>.
            return "MAP<" + keyTypeInfo.getTypeName() + "," + valueTypeInfo.getTypeName() + ">";
        }
    }

    /** STRUCT&lt;name:type,...&gt;. */
    public static class StructTypeInfo extends SerializableOdpsTypeInfo {

        private static final long serialVersionUID = 1L;

        /**
         * Names and types pair up by index; getFieldCount counts the names.
         */
        private final List<String> fieldNames;
        private final List<SerializableOdpsTypeInfo> fieldTypeInfos;

        public StructTypeInfo(
                List<String> fieldNames, List<SerializableOdpsTypeInfo> fieldTypeInfos) {
            super(OdpsType.STRUCT);
            this.fieldNames = fieldNames;
            this.fieldTypeInfos = fieldTypeInfos;
        }

        public int getFieldCount() {
            return fieldNames.size();
        }

        public List<SerializableOdpsTypeInfo> getFieldTypeInfos() {
            return fieldTypeInfos;
        }

        @Override
        public com.aliyun.odps.type.StructTypeInfo toTypeInfo() {
            // Each field is converted on its own, recursively, so a struct holding a map of arrays
            // becomes a full SDK type tree.
            List<TypeInfo> typeInfos = new ArrayList<>();
            for (SerializableOdpsTypeInfo fieldTypeInfo : fieldTypeInfos) {
                typeInfos.add(fieldTypeInfo.toTypeInfo());
            }
            return new com.aliyun.odps.type.StructTypeInfo(fieldNames, typeInfos);
        }

        @Override
        String getTypeName() {
            // Unlike the other kinds, the text comes from the SDK's struct type, which is rebuilt
            // on every call, so its exact form is the SDK's.
            return toTypeInfo().getTypeName();
        }
    }
}
