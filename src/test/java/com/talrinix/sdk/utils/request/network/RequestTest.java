/*
 * Runs Request against a local HttpServer. The /echo handler answers 201 with an X-Echo header and
 * a body made of the method, Content-Type and request body. The shared listener turns an answer
 * into one string or an error into a message, each completing a future that the tests await with a
 * timeout. JUnit builds a new instance per test, so the futures start empty and a server is
 * created before and stopped after every test.
 */
package com.talrinix.sdk.utils.request.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.sdk.ads.util.request.http.BytesBody;
import app.sdk.ads.util.request.http.HttpResponse;
import app.util.DeviceUtil;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private HttpServer server;
    private final CompletableFuture<String> response = new CompletableFuture<>();
    private final CompletableFuture<String> error = new CompletableFuture<>();

    private final Request.RequestListener listener = new Request.RequestListener() {
        @Override
        public void onResponse(HttpResponse httpResponse) {
            try {
                // The header is read as x-echo while the server sets X-Echo, so the expected yes
                // also checks that the lookup ignores case.
                response.complete(httpResponse.statusCode + " " + httpResponse.headers.getValue("x-echo") + " "
                        + new String(DeviceUtil.readAllBytes(httpResponse.body.stream), StandardCharsets.UTF_8));
            } catch (Exception e) {
                response.completeExceptionally(e);
            } finally {
                // In finally, so the response is closed even when reading the body throws.
                DeviceUtil.closeQuietly(httpResponse);
            }
        }

        @Override
        public void onError(String message) {
            error.complete(message);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(body, StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Echo", "yes");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aPostReachesTheServerAndItsAnswerReachesTheListener() throws Exception {
        // The echoed POST application/json shows these helpers set the method and Content-Type.
        Request request = DeviceUtil.newPostRequest();
        request.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        request.headers = DeviceUtil.newJsonHeaders();
        request.body = new BytesBody("{\"event\":\"e\"}".getBytes(StandardCharsets.UTF_8));
        request.listener = listener;

        request.execute(RuntimeEnvironment.getApplication());

        assertEquals("201 yes POST application/json {\"event\":\"e\"}", response.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aRefusedConnectionIsRetriedThenReportedToOnError() throws Exception {
        int port;
        // Binding port 0 and closing at once leaves a free port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Request request = DeviceUtil.newPostRequest();
        request.url = "http://127.0.0.1:" + port + "/none";
        // Retries are on, yet onError must still arrive within ten seconds once they fail.
        request.shouldRetry = true;
        request.listener = listener;

        request.execute(RuntimeEnvironment.getApplication());

        assertNotNull(error.get(10, TimeUnit.SECONDS));
    }
}
