package com.alicloud.openservices.tablestore.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the table store SDK's BatchWriteRowRequest: row changes, in order per table. */
public class BatchWriteRowRequest {

    private final Map<String, List<RowChange>> rowChanges = new LinkedHashMap<>();

    public void addRowChange(RowChange rowChange) {
        rowChanges.computeIfAbsent(rowChange.getTableName(), t -> new ArrayList<>()).add(rowChange);
    }

    public Map<String, List<RowChange>> getRowChanges() {
        return rowChanges;
    }

    /** A request with only the changes of the failed rows. */
    public BatchWriteRowRequest createRequestForRetry(List<BatchWriteRowResponse.RowResult> failedRows) {
        BatchWriteRowRequest retry = new BatchWriteRowRequest();
        for (BatchWriteRowResponse.RowResult failed : failedRows) {
            retry.addRowChange(rowChanges.get(failed.getTableName()).get(failed.getIndex()));
        }
        return retry;
    }
}
