/*
 * Forwards each incoming HTTP request to the absolute http or https URL given in the `_target`
 * query parameter and relays the reply to the caller. service parses and checks the target against
 * an allow list, which is read once from a classpath resource and cached in a volatile field. It
 * then copies the method, headers and body out, and copies the status, headers and body back.
 * Cookie and Location headers travel under X-CN1 names, and the hop-by-hop names in BLOCKED are
 * dropped in both directions.
 */
package com.codename1.corsproxy;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CORSProxy extends HttpServlet {
    /**
     * Lower-case header names that are never copied either way; callers lower-case a name before
     * looking it up, so matching ignores case.
     */
    private static final Set<String> BLOCKED = new HashSet<>(Arrays.asList(
            "host", "origin", "referer", "connection", "keep-alive",
            "proxy-authenticate", "proxy-authorization", "te", "trailer",
            "transfer-encoding", "upgrade"));

    /**
     * Stays null until the first isAllowed call loads it from the resource file.
     */
    private volatile List<String> allowedTargets;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Read from the query string: getParameter would consume a form-encoded body before it is forwarded
        String rawTarget = null;
        for (String pair : String.valueOf(request.getQueryString()).split("&")) {
            if (rawTarget == null && pair.startsWith("_target=")) {
                rawTarget = pair.substring("_target=".length());
            }
        }
        URI target;
        try {
            // A missing target becomes an empty URI, which has no scheme and is rejected below.
            // Bad percent escapes or bad URI syntax raise IllegalArgumentException.
            target = URI.create(rawTarget == null ? "" : URLDecoder.decode(rawTarget, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid _target");
            return;
        }

        // Relative or opaque URIs such as "mailto:x" have a null host and fail here.
        if ((!"http".equalsIgnoreCase(target.getScheme()) && !"https".equalsIgnoreCase(target.getScheme())) || target.getHost() == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid _target");
            return;
        }
        if (!isAllowed(target)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Target is not allowed");
            return;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(target.toASCIIString()).openConnection();
        // Redirects are not followed, so the 3xx status and its Location come back to the client.
        connection.setInstanceFollowRedirects(false);
        try {
            connection.setRequestMethod(request.getMethod());
        } catch (ProtocolException e) {
            // HttpURLConnection cannot send PATCH or other extension methods
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, e.getMessage());
            return;
        }
        copyRequestHeaders(request, connection);
        if (hasRequestBody(request.getMethod())) {
            // The body is forwarded for every method except GET and HEAD. setDoOutput must come
            // before getOutputStream.
            connection.setDoOutput(true);
            copy(request.getInputStream(), connection.getOutputStream());
        }

        // This call sends the request, so all request properties must already be set.
        int status = connection.getResponseCode();
        copyResponseHeaders(connection, response);
        // Statuses other than 2xx and 304 are passed back in X-CN1-Status with a 200 response
        if (status >= 200 && status < 300 || status == HttpServletResponse.SC_NOT_MODIFIED) {
            response.setStatus(status);
        } else {
            // A 302 from the target, for example, reaches the browser as a 200 response with
            // X-CN1-Status 302 and X-CN1-Location.
            response.setHeader("X-CN1-Status", Integer.toString(status));
            response.setStatus(HttpServletResponse.SC_OK);
        }
        // For 4xx and 5xx statuses getInputStream throws, so the error stream is read instead.
        // That stream may be null when there is no body.
        InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (body != null) {
            copy(body, response.getOutputStream());
        }
    }

    private boolean isAllowed(URI target) throws IOException {
        List<String> allowed = allowedTargets;
        if (allowed == null) {
            allowed = loadAllowedTargets();
            allowedTargets = allowed;
        }
        // An empty list places no restriction on targets
        if (allowed.isEmpty()) {
            return true;
        }
        String host = target.getHost().toLowerCase();
        String origin = target.getScheme().toLowerCase() + "://" + host + (target.getPort() < 0 ? "" : ":" + target.getPort());
        for (String entry : allowed) {
            // "*.example.com" matches "api.example.com" through the suffix ".example.com", but not
            // the bare "example.com". A plain host entry matches any scheme and port.
            if (entry.startsWith("*.") && host.endsWith(entry.substring(1).toLowerCase())) {
                return true;
            }
            if (entry.indexOf("://") > 0 && origin.equalsIgnoreCase(trimSlash(entry))) {
                return true;
            }
            if (host.equalsIgnoreCase(entry)) {
                return true;
            }
        }
        return false;
    }

    private List<String> loadAllowedTargets() throws IOException {
        List<String> values = new ArrayList<>();
        // If the resource is absent the list comes back empty.
        InputStream input = CORSProxy.class.getResourceAsStream("/cn1-proxy-allowed-targets.txt");
        if (input == null) {
            return values;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Entries may be separated by commas or newlines; blank entries are skipped.
                for (String value : line.split(",")) {
                    value = value.trim();
                    if (value.length() > 0) {
                        values.add(value);
                    }
                }
            }
        } finally {
            reader.close();
        }
        return values;
    }

    private static void copyRequestHeaders(HttpServletRequest request, HttpURLConnection connection) {
        Enumeration<String> names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            String key = name.toLowerCase();
            // The browser's Cookie header holds the proxy's own cookies; the app sends the target's as X-CN1-Cookie
            if (BLOCKED.contains(key) || "content-length".equals(key) || "cookie".equals(key)) {
                continue;
            }
            // The app's X-CN1-Cookie reaches the target as Cookie. Each value of a repeated header
            // is added separately.
            String targetName = "x-cn1-cookie".equals(key) ? "Cookie" : name;
            Enumeration<String> values = request.getHeaders(name);
            while (values != null && values.hasMoreElements()) {
                connection.addRequestProperty(targetName, values.nextElement());
            }
        }
    }

    private static void copyResponseHeaders(HttpURLConnection connection, HttpServletResponse response) {
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            String name = entry.getKey();
            // HttpURLConnection lists the status line under a null key, and it is skipped here.
            if (name == null) {
                continue;
            }
            String key = name.toLowerCase();
            if (BLOCKED.contains(key) || "content-length".equals(key) || "content-security-policy".equals(key)) {
                continue;
            }
            // The renames keep the browser from storing the target's cookies or following its
            // redirect; the app reads them from the X-CN1 headers instead.
            String responseName = "set-cookie".equals(key) ? "X-CN1-Set-Cookie" : "location".equals(key) ? "X-CN1-Location" : name;
            for (String value : entry.getValue()) {
                response.addHeader(responseName, value);
            }
        }
    }

    private static boolean hasRequestBody(String method) {
        return !"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method);
    }

    private static String trimSlash(String value) {
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Closes only the input stream. The output is flushed and left open for whoever owns it.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } finally {
            input.close();
        }
    }
}
