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
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates topics and deletes consumer groups of a cloud Kafka instance through the cloud's control
 * API (OpenAPI, RPC style, version 2019-09-16): one HTTP GET per action at the endpoint, whose
 * query holds the action's and the common parameters and their signature: the Base64 HMAC-SHA1,
 * keyed by the access key secret and '&amp;', of "GET&amp;%2F&amp;" and the percent-encoded
 * canonical query (the parameters sorted by name, percent-encoded as name=value joined by
 * '&amp;'). The answer is a JSON object with "Success" and "Message".
 */
public class AliyunKafkaClient implements AutoCloseable {

    private static final String API_VERSION = "2019-09-16";
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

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
        parameters.put("Remark", topic);
        parameters.put("CompactTopic", String.valueOf(compact));
        JsonObject answer = call("CreateTopic", parameters, timeout, unit);
        if (!succeeded(answer)) {
            throw new IllegalStateException(String.format("Fail to create topic %s on instance %s: %s",
                    topic, params.getInstanceId(), answer.get("Message").getAsString()));
        }
    }

    /** Whether the consumer group was deleted. */
    public boolean deleteConsumerGroup(String groupId, long timeout, TimeUnit unit) throws Exception {
        Map<String, String> parameters = new TreeMap<>();
        parameters.put("ConsumerId", groupId);
        return succeeded(call("DeleteConsumerGroup", parameters, timeout, unit));
    }

    /** A refused request answers a code and a message, without "Success". */
    private static boolean succeeded(JsonObject answer) {
        return answer.has("Success") && answer.get("Success").getAsBoolean();
    }

    private JsonObject call(String action, Map<String, String> parameters, long timeout, TimeUnit unit)
            throws Exception {
        Map<String, String> query = new TreeMap<>(parameters);
        query.put("Action", action);
        query.put("RegionId", params.getRegionId());
        query.put("InstanceId", params.getInstanceId());
        query.put("Format", "JSON");
        query.put("Version", API_VERSION);
        query.put("AccessKeyId", params.getAccessKeyId());
        query.put("SignatureMethod", "HMAC-SHA1");
        query.put("SignatureVersion", "1.0");
        query.put("SignatureNonce", UUID.randomUUID().toString());
        query.put("Timestamp", TIMESTAMP_FORMAT.format(Instant.now()));
        String canonical = canonicalQuery(query);
        String signature = sign(params.getAccessKeySecret() + "&", "GET&" + encode("/") + "&" + encode(canonical));
        String endpoint = params.getEndpoint().contains("://") ? params.getEndpoint() : "https://" + params.getEndpoint();
        HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint + "/?" + canonical
                        + "&Signature=" + encode(signature)))
                .timeout(Duration.ofMillis(unit.toMillis(timeout)))
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        return new JsonParser().parse(response.body()).getAsJsonObject();
    }

    /** The parameters sorted by name, as percent-encoded name=value joined by '&amp;'. */
    private static String canonicalQuery(Map<String, String> query) {
        return new TreeMap<>(query).entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
    }

    private static String sign(String key, String stringToSign) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
    }

    /** RFC 3986: unreserved characters kept, a space as %20. */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    @Override
    public void close() {
        httpClient = null;
    }
}
