package com.alicloud.openservices.tablestore;

import com.alicloud.openservices.tablestore.model.GetRowRequest;
import com.alicloud.openservices.tablestore.model.GetRowResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Stand-in for the table store SDK's AsyncClient: reads the in-memory store on the callback
 * executor and hands the outcome to the callback.
 */
public class AsyncClient extends InMemoryClient {

    public AsyncClient(
            String endpoint,
            String accessKeyId,
            String accessKeySecret,
            String instanceName,
            ClientConfiguration configuration,
            ExecutorService callbackExecutor,
            String securityToken) {
        // Keys, token and configuration are ignored here; the service itself would refuse a
        // request with wrong credentials.
        super(endpoint, instanceName, callbackExecutor);
    }

    public Future<GetRowResponse> getRow(
            GetRowRequest request, TableStoreCallback<GetRowRequest, GetRowResponse> callback) {
        InMemoryTablestore store = store();
        return CompletableFuture.supplyAsync(() -> {
            GetRowResponse response;
            try {
                response = new GetRowResponse(store.getRow(request.getRowQueryCriteria()));
            } catch (RuntimeException e) {
                callback.onFailed(request, e);
                throw e;
            }
            callback.onCompleted(request, response);
            return response;
        }, callbackExecutor());
    }
}
