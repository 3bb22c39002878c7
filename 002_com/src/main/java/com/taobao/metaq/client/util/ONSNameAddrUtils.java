package com.taobao.metaq.client.util;

import java.util.regex.Pattern;

/** Name server addresses of the ONS channel. */
public class ONSNameAddrUtils {

    /** A name server address given as an HTTP endpoint, "http://host[:port]". */
    public static final Pattern NAMESRV_ENDPOINT_PATTERN = Pattern.compile("^http://.*");
}
