/*
 * Runs the proxy webapp from src/main/webapp in an embedded Jetty server and checks it against a
 * loopback echo server, with both bound to ephemeral ports once for all tests. Each test sends a
 * request to the proxy's /cn1-cors-proxy path, with the real destination in the _target query
 * parameter. Because the echo body records the method, URI, Cookie header and body that arrived,
 * assertions on the body show exactly what the proxy forwarded.
 */
package com.codename1.corsproxy;

import com.sun.net.httpserver.HttpServer;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

final class CORSProxyTest {
    private static HttpServer target;
    private static Server proxy;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The target echoes what it received, and answers 404 under /missing
        target = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        target.createContext("/", exchange -> {
            // The Cookie header prints as a list, so a forwarded "a=b" appears as "cookie=[a=b]",
            // and an absent header appears as "cookie=null".
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " cookie="
                    + exchange.getRequestHeaders().get("Cookie") + " body="
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "s=1");
            exchange.getResponseHeaders().add("Location", "/next");
            // getPath excludes the query, so only a bare /missing path yields 404. That gives the
            // status test an error response to observe. The content length is the UTF-8 byte
            // count, not the character count.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        target.start();
        proxy = new Server(0);
        proxy.setHandler(new WebAppContext("src/main/webapp", "/"));
        proxy.start();
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.stop();
        target.stop(0);
    }

    private static HttpRequest.Builder call(String targetUrl) {
        // The server was created with port 0, so the real port is only known from the first
        // connector after start.
        int port = ((ServerConnector) proxy.getConnectors()[0]).getLocalPort();
        // A null target omits the parameter entirely, which exercises the missing-target case.
        // Encoding keeps the target's own ? and & from being read as proxy parameters.
        String query = targetUrl == null ? "" : "?_target=" + URLEncoder.encode(targetUrl, StandardCharsets.UTF_8);
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/cn1-cors-proxy" + query));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String local(String path) {
        return "http://localhost:" + target.getAddress().getPort() + path;
    }

    @Test
    void getForwardsQueryAndRenamesCookieAndLocationHeaders() throws Exception {
        // The expected body shows that only the X-CN1-Cookie value reaches the target as Cookie,
        // while the client's own "own=1" cookie does not.
        HttpResponse<String> response = send(call(local("/echo?q=1&r=2")).header("X-CN1-Cookie", "a=b").header("Cookie", "own=1"));
        assertEquals(200, response.statusCode());
        assertEquals("GET /echo?q=1&r=2 cookie=[a=b] body=", response.body());
        assertEquals("s=1", response.headers().firstValue("X-CN1-Set-Cookie").orElse(null));
        assertEquals("/next", response.headers().firstValue("X-CN1-Location").orElse(null));
    }

    @Test
    void formEncodedPostBodyArrivesWhole() throws Exception {
        HttpResponse<String> response = send(call(local("/submit"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("name=x&b=2")));
        assertEquals("POST /submit cookie=null body=name=x&b=2", response.body());
    }

    @Test
    void errorStatusComesBackAs200WithXCN1Status() throws Exception {
        HttpResponse<String> response = send(call(local("/missing")));
        assertEquals(200, response.statusCode());
        assertEquals("404", response.headers().firstValue("X-CN1-Status").orElse(null));
        assertEquals("GET /missing cookie=null body=", response.body());
    }

    @Test
    void badOrDisallowedTargetsAreRefused() throws Exception {
        assertEquals(400, send(call(null)).statusCode());
        assertEquals(400, send(call("ftp://localhost/file")).statusCode());
        assertEquals(403, send(call("http://127.0.0.1:1/")).statusCode());
        // The target is valid here, so the 501 comes from the PATCH method alone.
        assertEquals(501, send(call(local("/x")).method("PATCH", HttpRequest.BodyPublishers.noBody())).statusCode());
    }
}
