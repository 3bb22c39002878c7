package com.alibaba.ververica.connectors.common.sts;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options to reach a service with temporary credentials of a role, taken from an STS service. */
public class StsOptions {

    /** Keys are lowercase, so that they also match in connectors that lowercase option keys. */
    public static class STS {

        public static final ConfigOption<String> STS_ROLE_ARN =
                ConfigOptions.key("stsRoleArn".toLowerCase()).stringType().noDefaultValue();
        public static final ConfigOption<String> STS_ACCESS_ID =
                ConfigOptions.key("stsAccessId".toLowerCase()).stringType().noDefaultValue();
        public static final ConfigOption<String> STS_ACCESS_KEY =
                ConfigOptions.key("stsAccessKey".toLowerCase()).stringType().noDefaultValue();
        public static final ConfigOption<String> STS_UID =
                ConfigOptions.key("stsUid".toLowerCase()).stringType().noDefaultValue();
        public static final ConfigOption<Integer> STS_ROLEARN_UPDATE_SECONDS =
                ConfigOptions.key("stsUpdateSeconds".toLowerCase()).intType().noDefaultValue();
        public static final ConfigOption<String> STS_REGION_ID =
                ConfigOptions.key("stsRegionId".toLowerCase()).stringType().noDefaultValue();
        public static final ConfigOption<String> INNER_STS_ENDPOINT_OPTION =
                ConfigOptions.key("stsEndpoint".toLowerCase()).stringType().noDefaultValue();
    }
}
