/*
 * Holds the five settings the cloud control API client needs and builds them from catalog options
 * in one all-or-nothing step. The factory reads the five options as a group: when none is set it
 * returns null, and a partial set fails before any object is made. The getters feed the client's
 * signed requests, and equals and hashCode compare all five fields.
 */
package com.alibaba.ververica.connectors.kafka.catalog.aliyun;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ReadableConfig;

import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_AK;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_ENDPOINT;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_INSTANCE_ID;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_REGION_ID;
import static com.alibaba.ververica.connectors.kafka.catalog.factory.KafkaCatalogOptions.ALIYUN_KAFKA_SK;
import static org.apache.flink.util.Preconditions.checkArgument;

/** Where and as whom {@link AliyunKafkaClient} reaches the cloud Kafka instance's control API. */
public class AliyunKafkaClientParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sent in each request's query as AccessKeyId.
     */
    private final String accessKeyId;
    /**
     * Not sent itself: with '&' appended it is the HMAC key that signs each request.
     */
    private final String accessKeySecret;
    /**
     * Sent as InstanceId in every request and named in the error when topic creation is refused.
     */
    private final String instanceId;
    private final String endpoint;
    /**
     * Sent as RegionId in every request.
     */
    private final String regionId;

    public AliyunKafkaClientParams(
            String accessKeyId, String accessKeySecret, String instanceId, String endpoint, String regionId) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.instanceId = instanceId;
        this.endpoint = endpoint;
        this.regionId = regionId;
    }

    /** The params of the catalog options, or null when no cloud option is set; all must be set then. */
    public static AliyunKafkaClientParams createAliyunKafkaClientParams(ReadableConfig options) {
        ConfigOption<?>[] all = {
            ALIYUN_KAFKA_AK, ALIYUN_KAFKA_SK, ALIYUN_KAFKA_INSTANCE_ID, ALIYUN_KAFKA_ENDPOINT, ALIYUN_KAFKA_REGION_ID
        };
        // With none of the five present there are no cloud params.
        if (Stream.of(all).noneMatch(option -> options.getOptional(option).isPresent())) {
            return null;
        }
        // Example: setting the access key and secret but not the instance ID fails here with an
        // IllegalArgumentException that lists all five option keys.
        checkArgument(Stream.of(all).allMatch(option -> options.getOptional(option).isPresent()),
                "The options %s must be set together.", Arrays.toString(Stream.of(all).map(ConfigOption::key).toArray()));
        // Reached only when all five options are present.
        return new AliyunKafkaClientParams(options.get(ALIYUN_KAFKA_AK), options.get(ALIYUN_KAFKA_SK),
                options.get(ALIYUN_KAFKA_INSTANCE_ID), options.get(ALIYUN_KAFKA_ENDPOINT),
                options.get(ALIYUN_KAFKA_REGION_ID));
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getRegionId() {
        return regionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AliyunKafkaClientParams)) {
            return false;
        }
        AliyunKafkaClientParams that = (AliyunKafkaClientParams) o;
        // The secret is compared too, so params that differ only in their secret are unequal.
        return Objects.equals(accessKeyId, that.accessKeyId)
                && Objects.equals(accessKeySecret, that.accessKeySecret)
                && Objects.equals(instanceId, that.instanceId)
                && Objects.equals(endpoint, that.endpoint)
                && Objects.equals(regionId, that.regionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accessKeyId, accessKeySecret, instanceId, endpoint, regionId);
    }
}
