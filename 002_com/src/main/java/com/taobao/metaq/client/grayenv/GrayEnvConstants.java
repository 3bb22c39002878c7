package com.taobao.metaq.client.grayenv;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** The gray environments, and the prefixes of their topics and groups; outside gray the prefixes are empty. */
public class GrayEnvConstants {

    public static final Set<String> envSet = Collections.singleton("gray");

    public static final Map<String, String> envTopicPreMap = Collections.singletonMap("gray", "GRAY_");

    public static final Map<String, String> envGroupPreMap = Collections.singletonMap("gray", "GRAY_");

    public static String ENV_TOPIC_PRE = "";

    public static String ENV_GROUP_PRE = "";
}
