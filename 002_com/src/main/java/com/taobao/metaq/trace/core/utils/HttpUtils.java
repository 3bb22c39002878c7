package com.taobao.metaq.trace.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** HTTP GETs. */
public class HttpUtils {

    /**
     * GETs the URL with the headers and query parameters (each a list of name, value, name, value,
     * ...), reading the answer in the encoding; connecting and reading each wait at most the timeout.
     */
    public static HttpResult httpGet(String url, List<String> headers, List<String> params, String encoding,
            long readTimeoutMs) throws IOException {
        StringBuilder target = new StringBuilder(url);
        for (int i = 0; params != null && i + 1 < params.size(); i += 2) {
            target.append(target.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(params.get(i), encoding))
                    .append('=').append(URLEncoder.encode(params.get(i + 1), encoding));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target.toString()).openConnection();
        connection.setConnectTimeout((int) readTimeoutMs);
        connection.setReadTimeout((int) readTimeoutMs);
        for (int i = 0; headers != null && i + 1 < headers.size(); i += 2) {
            connection.setRequestProperty(headers.get(i), headers.get(i + 1));
        }
        try {
            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResult(code, body == null ? "" : new String(body.readAllBytes(), encoding));
        } finally {
            connection.disconnect();
        }
    }

    /** The status code and the body of an answer. */
    public static class HttpResult {

        public final int code;
        public final String content;

        public HttpResult(int code, String content) {
            this.code = code;
            this.content = content;
        }
    }
}
