package com.alicloud.openservices.tablestore;

import com.alicloud.openservices.tablestore.core.ResourceManager;
import com.alicloud.openservices.tablestore.core.auth.DefaultCredentialProvider;

/** Stand-in for the table store SDK's AsyncTimeseriesClient: time series tables of a store. */
public class AsyncTimeseriesClient extends InMemoryClient {

    public AsyncTimeseriesClient(
            String endpoint,
            DefaultCredentialProvider credentialProvider,
            String instanceName,
            ClientConfiguration configuration,
            ResourceManager resourceManager) {
        super(endpoint, instanceName, null);
    }
}
