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
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Stand-in for the control API of a cloud Kafka instance (the maker's cloud service, which can't be
 * reached here): an HTTP server on loopback that serves one instance, whose topics and consumer
 * groups are those of a local broker. It answers GET requests whose query names an Action
 * (CreateTopic with Topic and CompactTopic, DeleteConsumerGroup with ConsumerGroup), the
 * InstanceId, the AccessKeyId and the Signature of the other parameters (Base64 HMAC-SHA1 keyed by
 * the access key secret, over the parameters sorted by name, URL-encoded, as name=value joined by
 * '&amp;'), with a JSON object holding Success and Message. Start it with
 * {@code java -cp ... standin.kafka.CloudKafkaApiServer port bootstrapServers instanceId accessKeyId accessKeySecret}.
 */
public class CloudKafkaApiServer implements AutoCloseable {

    private final HttpServer server;
    private final AdminClient admin;
    private final String instanceId;
    private final String accessKeyId;
    private final String accessKeySecret;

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
        try {
            answer = answer(query(exchange.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            answer = json(false, cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> query) throws Exception {
        String signature = query.remove("Signature");
        if (!accessKeyId.equals(query.get("AccessKeyId")) || !sign(query).equals(signature)) {
            return json(false, "The access key or the signature is wrong.");
        }
        if (!instanceId.equals(query.get("InstanceId"))) {
            return json(false, "No instance " + query.get("InstanceId") + ".");
        }
        switch (String.valueOf(query.get("Action"))) {
            case "CreateTopic":
                NewTopic topic = new NewTopic(query.get("Topic"), Optional.empty(), Optional.empty());
                if (Boolean.parseBoolean(query.get("CompactTopic"))) {
                    topic.configs(Collections.singletonMap("cleanup.policy", "compact"));
                }
                admin.createTopics(Collections.singleton(topic)).all().get(30, TimeUnit.SECONDS);
                return json(true, "Created topic " + query.get("Topic") + ".");
            case "DeleteConsumerGroup":
                admin.deleteConsumerGroups(Collections.singleton(query.get("ConsumerGroup")))
                        .all().get(30, TimeUnit.SECONDS);
                return json(true, "Deleted consumer group " + query.get("ConsumerGroup") + ".");
            default:
                return json(false, "No action " + query.get("Action") + ".");
        }
    }

    private String sign(Map<String, String> query) throws Exception {
        String canonical = query.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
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
        return "{\"Success\":" + success + ",\"Message\":\""
                + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    @Override
    public void close() {
        server.stop(0);
        admin.close();
    }
}
