/*
 * Each call opens an HttpURLConnection with 3-second connect and read timeouts. It reads the whole
 * answer as UTF-8 and disconnects. Only IOException is caught; it is logged with an error code and
 * gives null.
 */
package com.ali.unit.rule.util;

import com.ali.unit.rule.constant.ErrorCode;
import com.taobao.middleware.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/** HTTP calls that report and never throw: a failure is logged and gives null. */
public class HttpUtil {

    /**
     * Applies to the connection and, separately, to each read.
     */
    private static final int TIMEOUT_MS = 3000;
    private static final Logger LOGGER = LogStaticUtil.initLog(HttpUtil.class, "sys/http");

    /** The body of the answer to a GET of the URL. */
    public static String doGet(String url) {
        try {
            // A status of 400 or above makes getInputStream throw, so an error answer also gives
            // null.
            return body(open(url, "GET"));
        } catch (IOException e) {
            LOGGER.error(ErrorCode.GET_EXCEPTION, "GET " + url + " failed", e);
            return null;
        }
    }

    /** The body of the answer to a POST of the parameters, form-encoded, to the URL. */
    public static String doPost(String url, Map<String, String> params) {
        try {
            HttpURLConnection connection = open(url, "POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Example: {a="x y"} is sent as "a=x+y". Keys and values must not be null, as
            // URLEncoder.encode throws on null.
            String form = params.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                            + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            // The request body is closed before the answer is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return body(connection);
        } catch (IOException e) {
            LOGGER.error(ErrorCode.POST_EXCEPTION, "POST " + url + " failed", e);
            return null;
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // The whole body is held in memory.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Runs even when reading fails.
            connection.disconnect();
        }
    }
}
