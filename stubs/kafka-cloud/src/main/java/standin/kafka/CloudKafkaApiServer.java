/*
 * Serves topic-creation and consumer-group-deletion requests on loopback for a single instance id.
 * Each request goes through refusal first, which checks its parameters, access key, signature,
 * timestamp and nonce, and then through answer, which acts on a local broker through the Kafka
 * AdminClient. close stops the HTTP server, then the admin client.
 */
package standin.kafka;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.AdminClient;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.flink.kafka.shaded.org.apache.kafka.clients.admin.NewTopic;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Stand-in for the control API of a cloud Kafka instance (the maker's cloud service, which can't be
 * reached here): an HTTP server on loopback that serves one instance, whose topics and consumer
 * groups are those of a local broker. It answers RPC-style requests of API version 2019-09-16:
 * CreateTopic (RegionId, InstanceId, Topic, Remark, CompactTopic) and DeleteConsumerGroup
 * (RegionId, InstanceId, ConsumerId), with the common parameters Format=JSON, Version, AccessKeyId,
 * SignatureMethod=HMAC-SHA1, SignatureVersion=1.0, a SignatureNonce used once, a Timestamp in UTC
 * within 15 minutes, and the Signature: Base64 HMAC-SHA1, keyed by the access key secret and
 * '&amp;', of the method, "%2F" and the percent-encoded canonical query (parameters sorted by name,
 * percent-encoded by RFC 3986 as name=value joined by '&amp;'), joined by '&amp;'. A done action
 * answers a JSON object holding Success and Message; a refused request, HTTP 400 with Code and
 * Message. Start it with
 * {@code java -cp ... standin.kafka.CloudKafkaApiServer port bootstrapServers instanceId accessKeyId accessKeySecret}.
 */
public class CloudKafkaApiServer implements AutoCloseable {

    private final HttpServer server;
    private final AdminClient admin;
    private final String instanceId;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<>());

    public CloudKafkaApiServer(int port, String bootstrapServers, String instanceId, String accessKeyId,
            String accessKeySecret) throws IOException {
        this.instanceId = instanceId;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        Properties props = new Properties();
        props.setProperty(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        admin = AdminClient.create(props);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new CloudKafkaApiServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
        System.out.println("cloud Kafka API stand-in listening on 127.0.0.1:" + args[0]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String refusal = refusal(exchange.getRequestMethod(), query);
            if (refusal != null) {
                status = 400;
                answer = refusal;
            } else {
                answer = answer(query);
            }
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            answer = json(false, cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Why the request is refused (a JSON object with Code and Message), or null. */
    private String refusal(String method, Map<String, String> query) throws Exception {
        List<String> required = new ArrayList<>(Arrays.asList("Action", "Format", "Version",
                "AccessKeyId", "SignatureMethod", "SignatureVersion", "SignatureNonce", "Timestamp", "Signature",
                "RegionId", "InstanceId"));
        required.addAll("CreateTopic".equals(query.get("Action")) ? Arrays.asList("Topic", "Remark")
                : Collections.singletonList("ConsumerId"));
        for (String name : required) {
            if (query.get(name) == null || query.get(name).isEmpty()) {
                return error("MissingParameter", "The input parameter \"" + name + "\" is not supplied.");
            }
        }
        if (!"JSON".equals(query.get("Format")) || !"2019-09-16".equals(query.get("Version"))
                || !"HMAC-SHA1".equals(query.get("SignatureMethod")) || !"1.0".equals(query.get("SignatureVersion"))) {
            return error("InvalidParameter", "Format, Version, SignatureMethod or SignatureVersion is not supported.");
        }
        if (!accessKeyId.equals(query.get("AccessKeyId"))) {
            return error("InvalidAccessKeyId.NotFound", "Specified access key is not found.");
        }
        String signature = query.remove("Signature");
        if (!sign(method, query).equals(signature)) {
            return error("SignatureDoesNotMatch", "Specified signature is not matched with our calculation.");
        }
        Instant timestamp;
        try {
            timestamp = Instant.parse(query.get("Timestamp"));
        } catch (RuntimeException e) {
            return error("InvalidTimeStamp.Format", "Specified time stamp is not in ISO 8601 UTC.");
        }
        if (Duration.between(timestamp, Instant.now()).abs().toMinutes() >= 15) {
            return error("InvalidTimeStamp.Expired", "Specified time stamp or date value is expired.");
        }
        if (!nonces.add(query.get("SignatureNonce"))) {
            return error("SignatureNonceUsed", "Specified signature nonce was used already.");
        }
        return null;
    }

    private String answer(Map<String, String> query) throws Exception {
        if (!instanceId.equals(query.get("InstanceId"))) {
            return json(false, "No instance " + query.get("InstanceId") + ".");
        }
        switch (String.valueOf(query.get("Action"))) {
            case "CreateTopic":
                // Only the topic name and the compaction flag reach the broker. RegionId and
                // Remark must be present but are never used, unlike the cloud service, which
                // routes by region and keeps a topic's remark. Partition count and replication are
                // left to the broker's defaults.
                NewTopic topic = new NewTopic(query.get("Topic"), Optional.empty(), Optional.empty());
                if (Boolean.parseBoolean(query.get("CompactTopic"))) {
                    topic.configs(Collections.singletonMap("cleanup.policy", "compact"));
                }
                admin.createTopics(Collections.singleton(topic)).all().get(30, TimeUnit.SECONDS);
                return json(true, "Created topic " + query.get("Topic") + ".");
            case "DeleteConsumerGroup":
                admin.deleteConsumerGroups(Collections.singleton(query.get("ConsumerId")))
                        .all().get(30, TimeUnit.SECONDS);
                return json(true, "Deleted consumer group " + query.get("ConsumerId") + ".");
            default:
                return json(false, "No action " + query.get("Action") + ".");
        }
    }

    private String sign(String method, Map<String, String> query) throws Exception {
        String canonical = query.entrySet().stream()
                .map(e -> percentEncode(e.getKey()) + "=" + percentEncode(e.getValue()))
                .collect(Collectors.joining("&"));
        String stringToSign = method + "&" + percentEncode("/") + "&" + percentEncode(canonical);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((accessKeySecret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
    }

    private static String percentEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new TreeMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String json(boolean success, String message) {
        return "{\"Success\":" + success + ",\"Message\":" + quote(message) + "}";
    }

    private static String error(String code, String message) {
        return "{\"Code\":" + quote(code) + ",\"Message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public void close() {
        server.stop(0);
        admin.close();
    }
}
