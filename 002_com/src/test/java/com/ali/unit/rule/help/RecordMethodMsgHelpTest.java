/*
 * Starts a loopback HTTP server that queues each request as its method and decoded form data, then
 * publishes record settings through Diamond and checks which recorded calls reach it. A repeat
 * within the 1000 ms loop time sends nothing, and neither does a method outside
 * record_method_list. Each later publish is awaited through awaitUpUrl before calls are made.
 */
package com.ali.unit.rule.help;

import com.sun.net.httpserver.HttpServer;

import org.apache.flink.shaded.com.taobao.diamond.mq.client.Diamond;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Method calls recorded at most once a loop time, and reported by GET or POST. */
public class RecordMethodMsgHelpTest {

    @Test
    public void testRecordsAndReports() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 takes any free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + URLDecoder.decode(
                    body.isEmpty() ? exchange.getRequestURI().getRawQuery() : body, StandardCharsets.UTF_8));
            // Length -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/r";
            String config = "record_button<=>on;loop_time<=>1000;up_server_url<=>" + url
                    + "?m=%s;post_param<=>null;record_method_list<=>m1";
            Diamond.publish("com.ali.unit.record_method", "UNITROUTER_GROUP", config);
            assertEquals("open", RecordMethodMsgHelp.getRecordButtonStatu());
            assertEquals("get: " + url + "?m=%s", RecordMethodMsgHelp.getUpUrl());

            RecordMethodMsgHelp.asynRecordMethod("m1");
            RecordMethodMsgHelp.asynRecordMethod("m1");
            RecordMethodMsgHelp.asynRecordMethod("m2");
            // Only the first m1 is sent; the 300 ms of silence after it shows that the repeat and
            // m2 were not.
            assertTrue(requests.poll(10, TimeUnit.SECONDS).matches("GET m=.+<=>m1<=>\\d+"));
            assertNull(requests.poll(300, TimeUnit.MILLISECONDS));

            // Dropping ?m=%s and setting post_param to msg makes the up URL a POST with param msg.
            Diamond.publish("com.ali.unit.record_method", "UNITROUTER_GROUP",
                    config.replace("?m=%s;post_param<=>null", ";post_param<=>msg"));
            awaitUpUrl("post: " + url + " , param: msg");
            // Waits out the loop time so that m1, sent a moment ago, is sent again.
            Thread.sleep(1000);
            RecordMethodMsgHelp.asynRecordMethod("m1");
            assertTrue(requests.poll(10, TimeUnit.SECONDS).matches("POST msg=.+<=>m1<=>\\d+"));

            // back to GET, it says so; the new method list replaces the old one
            Diamond.publish("com.ali.unit.record_method", "UNITROUTER_GROUP", config.replace("<=>m1", "<=>m2"));
            awaitUpUrl("get: " + url + "?m=%s");
            Thread.sleep(1000);
            // m1 is no longer listed, so only m2 is sent.
            RecordMethodMsgHelp.asynRecordMethod("m1");
            RecordMethodMsgHelp.asynRecordMethod("m2");
            assertTrue(requests.poll(10, TimeUnit.SECONDS).matches("GET m=.+<=>m2<=>\\d+"));
            assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            // Runs in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    private static void awaitUpUrl(String upUrl) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls every 10 ms for up to 10 s; the assertion then shows the last value if it never
        // matched.
        while (!upUrl.equals(RecordMethodMsgHelp.getUpUrl()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(upUrl, RecordMethodMsgHelp.getUpUrl());
    }
}
