package com.alibaba.ons.open.trace.core.dispatch;

/** Stand-in for the ONS client's NameServerAddressSetter: where a trace dispatcher finds the name servers. */
public interface NameServerAddressSetter {

    String getNewNameServerAddress();
}
