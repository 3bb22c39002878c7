package com.alicloud.openservices.tablestore.model;

import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the table store SDK's BatchWriteRowResponse: the result of each row change. */
public class BatchWriteRowResponse {

    private final List<RowResult> rowResults;

    public BatchWriteRowResponse(List<RowResult> rowResults) {
        this.rowResults = rowResults;
    }

    public boolean isAllSucceed() {
        return getFailedRows().isEmpty();
    }

    public List<RowResult> getFailedRows() {
        return rowResults.stream().filter(r -> !r.isSucceed()).collect(Collectors.toList());
    }

    /** The result of the change at an index of a table's changes in the request. */
    public static class RowResult {

        /**
         * Unlike the SDK, whose RowResult holds an Error object and a row, this keeps only the
         * error code and message; a null code means success.
         */
        private final String tableName;
        private final int index;
        private final String errorCode;
        private final String errorMessage;

        public RowResult(String tableName, int index, String errorCode, String errorMessage) {
            this.tableName = tableName;
            this.index = index;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public String getTableName() {
            return tableName;
        }

        public int getIndex() {
            return index;
        }

        public boolean isSucceed() {
            return errorCode == null;
        }

        @Override
        public String toString() {
            return tableName + "#" + index + (isSucceed() ? " ok" : " " + errorCode + ": " + errorMessage);
        }
    }
}
