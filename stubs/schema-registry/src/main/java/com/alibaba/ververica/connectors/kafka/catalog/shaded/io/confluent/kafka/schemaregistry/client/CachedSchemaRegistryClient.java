package com.alibaba.ververica.connectors.kafka.catalog.shaded.io.confluent.kafka.schemaregistry.client;

import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.JsonElement;
import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.JsonObject;
import com.alibaba.ververica.connectors.kafka.catalog.shaded.com.google.gson.JsonParser;
import com.alibaba.ververica.connectors.kafka.catalog.shaded.io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the schema registry client's CachedSchemaRegistryClient: asks the registry at the
 * first of the comma-separated URLs over its REST API (GET /subjects, GET
 * /subjects/{subject}/versions/latest). Latest versions are asked each time, so nothing is cached.
 */
public class CachedSchemaRegistryClient implements SchemaRegistryClient {

    private static final String CONTENT_TYPE = "application/vnd.schemaregistry.v1+json";

    private final String baseUrl;
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public CachedSchemaRegistryClient(String baseUrls, int identityMapCapacity) {
        // Only the first URL is used, while the library's client moves on to the next URL when one
        // fails; identityMapCapacity, its cache bound, is ignored here.
        String first = baseUrls.split(",")[0].trim();
        this.baseUrl = first.endsWith("/") ? first.substring(0, first.length() - 1) : first;
    }

    @Override
    public SchemaMetadata getLatestSchemaMetadata(String subject) throws IOException, RestClientException {
        JsonObject answer = get("/subjects/" + URLEncoder.encode(subject, StandardCharsets.UTF_8)
                + "/versions/latest").getAsJsonObject();
        // Only the schema text is kept; the library's SchemaMetadata also carries the id and
        // version from this answer.
        return new SchemaMetadata(answer.get("schema").getAsString());
    }

    @Override
    public Collection<String> getAllSubjects() throws IOException, RestClientException {
        List<String> subjects = new ArrayList<>();
        get("/subjects").getAsJsonArray().forEach(subject -> subjects.add(subject.getAsString()));
        return subjects;
    }

    private JsonElement get(String path) throws IOException, RestClientException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Accept", CONTENT_TYPE).GET().build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        JsonElement answer = new JsonParser().parse(response.body());
        if (response.statusCode() != 200) {
            JsonObject error = answer.getAsJsonObject();
            throw new RestClientException(error.get("message").getAsString(), response.statusCode(),
                    error.get("error_code").getAsInt());
        }
        return answer;
    }
}
