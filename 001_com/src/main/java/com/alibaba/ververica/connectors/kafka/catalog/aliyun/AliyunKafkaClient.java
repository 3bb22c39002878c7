package com.alibaba.ververica.connectors.kafka.catalog.aliyun;

import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.JsonObject;
import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates topics and deletes consumer groups of a cloud Kafka instance through the cloud's control
 * API: one HTTP GET per action at the endpoint, whose query names the action, the region, the
 * instance and the action's parameters, with the access key id and a signature: the Base64
 * HMAC-SHA1, keyed by the access key secret, of the other parameters sorted by name and
 * URL-encoded as name=value joined by '&amp;'. The answer is a JSON object with "Success" and
 * "Message".
 */
public class AliyunKafkaClient implements AutoCloseable {

    private final AliyunKafkaClientParams params;
    private HttpClient httpClient;

    public AliyunKafkaClient(AliyunKafkaClientParams params) {
        this.params = params;
    }

    public void open() {
        httpClient = HttpClient.newHttpClient();
    }

    /** Creates the topic, compacted if asked; fails when the API refuses or doesn't answer in time. */
    public void createTopic(String topic, boolean compact, long timeout, TimeUnit unit) throws Exception {
        Map<String, String> parameters = new TreeMap<>();
        parameters.put("Topic", topic);
        parameters.put("CompactTopic", String.valueOf(compact));
        JsonObject answer = call("CreateTopic", parameters, timeout, unit);
        if (!answer.get("Success").getAsBoolean()) {
            throw new IllegalStateException(String.format("Fail to create topic %s on instance %s: %s",
                    topic, params.getInstanceId(), answer.get("Message").getAsString()));
        }
    }

    /** Whether the consumer group was deleted. */
    public boolean deleteConsumerGroup(String groupId, long timeout, TimeUnit unit) throws Exception {
        Map<String, String> parameters = new TreeMap<>();
        parameters.put("ConsumerGroup", groupId);
        return call("DeleteConsumerGroup", parameters, timeout, unit).get("Success").getAsBoolean();
    }

    private JsonObject call(String action, Map<String, String> parameters, long timeout, TimeUnit unit)
            throws Exception {
        Map<String, String> query = new TreeMap<>(parameters);
        query.put("Action", action);
        query.put("RegionId", params.getRegionId());
        query.put("InstanceId", params.getInstanceId());
        query.put("AccessKeyId", params.getAccessKeyId());
        query.put("Timestamp", String.valueOf(System.currentTimeMillis()));
        String canonical = canonicalQuery(query);
        String endpoint = params.getEndpoint().contains("://") ? params.getEndpoint() : "https://" + params.getEndpoint();
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint + "/?" + canonical
                        + "&Signature=" + encode(sign(params.getAccessKeySecret(), canonical))))
                .timeout(Duration.ofMillis(unit.toMillis(timeout)))
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        return new JsonParser().parse(response.body()).getAsJsonObject();
    }

    /** The parameters sorted by name, as URL-encoded name=value joined by '&amp;'. */
    private static String canonicalQuery(Map<String, String> query) {
        return new TreeMap<>(query).entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
    }

    private static String sign(String secret, String canonicalQuery) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(canonicalQuery.getBytes(StandardCharsets.UTF_8)));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        httpClient = null;
    }
}
