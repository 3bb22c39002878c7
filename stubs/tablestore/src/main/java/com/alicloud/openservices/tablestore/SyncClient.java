/*
 * Answers each request from the shared in-memory store; the constructor ignores the credentials,
 * token and configuration, which the SDK uses to sign and send requests.
 */
package com.alicloud.openservices.tablestore;

import com.alicloud.openservices.tablestore.model.BatchWriteRowRequest;
import com.alicloud.openservices.tablestore.model.BatchWriteRowResponse;
import com.alicloud.openservices.tablestore.model.DescribeTableRequest;
import com.alicloud.openservices.tablestore.model.DescribeTableResponse;
import com.alicloud.openservices.tablestore.model.GetRangeRequest;
import com.alicloud.openservices.tablestore.model.GetRangeResponse;
import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.GetRowResponse;

import java.util.concurrent.ExecutorService;

/** Stand-in for the table store SDK's SyncClient: answers from the in-memory store at once. */
public class SyncClient extends InMemoryClient {

    public SyncClient(
            String endpoint,
            String accessKeyId,
            String accessKeySecret,
            String instanceName,
            ClientConfiguration configuration,
            String securityToken,
            ExecutorService callbackExecutor) {
        super(endpoint, instanceName, callbackExecutor);
    }

    public DescribeTableResponse describeTable(DescribeTableRequest request) {
        return new DescribeTableResponse(store().describeTable(request.getTableName()));
    }

    public GetRowResponse getRow(GetRowRequest request) {
        return new GetRowResponse(store().getRow(request.getRowQueryCriteria()));
    }

    public GetRangeResponse getRange(GetRangeRequest request) {
        return store().getRange(request.getRangeRowQueryCriteria());
    }

    public BatchWriteRowResponse batchWriteRow(BatchWriteRowRequest request) {
        return store().batchWriteRow(request);
    }
}
