package standin.kafka;

import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.JsonArray;
import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.JsonObject;
import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a schema registry server (which can't be had here): an HTTP server on loopback
 * that keeps subjects and their schema versions in memory and serves the registry's REST API:
 * GET /subjects, GET /subjects/{subject}/versions/latest, and POST /subjects/{subject}/versions
 * with {"schema": "..."} to register a schema. Unknown subjects answer 404 with error code 40401.
 * Start it with {@code java -cp ... standin.kafka.SchemaRegistryServer port}.
 */
public class SchemaRegistryServer implements AutoCloseable {

    private static final Pattern LATEST = Pattern.compile("/subjects/([^/]+)/versions/latest");
    private static final Pattern VERSIONS = Pattern.compile("/subjects/([^/]+)/versions");

    private final HttpServer server;
    private final Map<String, List<JsonObject>> subjects = new TreeMap<>();
    private int nextId = 1;

    public SchemaRegistryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new SchemaRegistryServer(Integer.parseInt(args[0]));
        System.out.println("schema registry stand-in listening on 127.0.0.1:" + args[0]);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Registers the schema as the subject's next version; gives its id. */
    public synchronized int register(String subject, String schema) {
        // Each call adds a version with a fresh id, even for a schema the subject already has, and
        // the schema is never parsed; the real schema registry hands back the existing id for a
        // known schema and rejects an invalid one.
        JsonObject version = new JsonObject();
        List<JsonObject> versions = subjects.computeIfAbsent(subject, s -> new ArrayList<>());
        version.addProperty("subject", subject);
        version.addProperty("version", versions.size() + 1);
        version.addProperty("id", nextId++);
        version.addProperty("schema", schema);
        versions.add(version);
        return version.get("id").getAsInt();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher latest = LATEST.matcher(path);
        Matcher versions = VERSIONS.matcher(path);
        // Only these three routes are served: other registry requests, such as GET of a numbered
        // version or of the version list, fall to the 404 branch, though the real registry answers
        // them.
        if (path.equals("/subjects") && exchange.getRequestMethod().equals("GET")) {
            JsonArray names = new JsonArray();
            subjects.keySet().forEach(names::add);
            answer(exchange, 200, names.toString());
        } else if (latest.matches() && exchange.getRequestMethod().equals("GET")) {
            List<JsonObject> found = subjects.get(URLDecoder.decode(latest.group(1), StandardCharsets.UTF_8));
            if (found == null) {
                answer(exchange, 404, "{\"error_code\":40401,\"message\":\"Subject not found.\"}");
            } else {
                answer(exchange, 200, found.get(found.size() - 1).toString());
            }
        } else if (versions.matches() && exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String schema = new JsonParser().parse(body).getAsJsonObject().get("schema").getAsString();
            int id = register(URLDecoder.decode(versions.group(1), StandardCharsets.UTF_8), schema);
            answer(exchange, 200, "{\"id\":" + id + "}");
        } else {
            answer(exchange, 404, "{\"error_code\":404,\"message\":\"HTTP 404 Not Found\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.schemaregistry.v1+json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
