package com.alicloud.openservices.tablestore.core;

import com.alicloud.openservices.tablestore.ClientConfiguration;

/**
 * Stand-in for the table store SDK's ResourceManager: the network resources that clients share.
 * The in-memory store needs none.
 */
public class ResourceManager {

    public ResourceManager(ClientConfiguration clientConfiguration) {}

    public ResourceManager sharedResourceManager() {
        return this;
    }

    public void shutdown() {}
}
