package com.ali.dpath;

import java.util.Collections;
import java.util.Set;

/** Constants of DPath routing. */
public class DPathConstants {

    /** The environments of a host that no rule places: the base environment alone. */
    public static final Set<String> BASE_ENVS = Collections.singleton("DPathBaseEnv");
}
