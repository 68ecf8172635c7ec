// Stand-in for the maker's servers that the app calls: the media cloud API with its sign-in page
// (mediacloud.*, spark.upload, spark.download; see CloudService) and the notices/status API
// (i.api, network2; see NoticeService). One HTTP server on 127.0.0.1 that keeps what it is sent
// and answers from that. For tests only; the app's own settings point it here.
package com.torletro.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class StubServer {

    private final HttpServer http;
    private final ExecutorService pool;

    /** The media cloud and its sign-in page, under /cloud/. */
    public final CloudService cloud;
    /** The notices/status API, under /service/V2/. */
    public final NoticeService notices;

    /** Path prefix -> number of requests still to answer with 503 (see failNext). */
    private final Map<String, Integer> outages = new LinkedHashMap<String, Integer>();

    /** Starts on any free port of 127.0.0.1. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    /** Starts on the given port of 127.0.0.1 (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        cloud = new CloudService(this);
        notices = new NoticeService(this);
        http.createContext("/", this::dispatch);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** For example http://127.0.0.1:40123 (no trailing slash). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String url(String path) {
        return getBaseUrl() + path;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The next {@code times} requests whose path starts with {@code pathPrefix} are answered
     * with 503 Service Unavailable, as a server in maintenance would.
     */
    public synchronized void failNext(String pathPrefix, int times) {
        outages.put(pathPrefix, times);
    }

    private synchronized boolean takeOutage(String path) {
        for (Iterator<Map.Entry<String, Integer>> it = outages.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Integer> e = it.next();
            if (path.startsWith(e.getKey()) && e.getValue() > 0) {
                e.setValue(e.getValue() - 1);
                if (e.getValue() == 0)
                    it.remove();
                return true;
            }
        }
        return false;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            // One request a connection: a client never reuses a connection that this server has closed.
            ex.getResponseHeaders().set("Connection", "close");
            Request req = new Request(ex);
            if (takeOutage(req.path)) {
                sendJson(ex, 503, error(999, "Service unavailable"));
            } else if (req.path.startsWith("/cloud/")) {
                cloud.handle(req);
            } else if (req.path.startsWith("/service/V2/")) {
                notices.handle(req);
            } else {
                sendJson(ex, 404, error(902, "Unsupported API: " + req.path));
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 500, error(999, String.valueOf(e)));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    // -- request and response helpers shared by the services --

    /** One request: method, path, and the parameters of its query and url-encoded form body. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final byte[] body;
        private final Map<String, List<String>> params = new HashMap<String, List<String>>();

        Request(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            body = ex.getRequestBody().readAllBytes();
            parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8.name());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                String charset = StandardCharsets.UTF_8.name();
                int at = type.toLowerCase().indexOf("charset=");
                if (at >= 0)
                    charset = type.substring(at + 8).trim();
                parse(new String(body, StandardCharsets.ISO_8859_1), charset);
            }
        }

        private void parse(String raw, String charset) throws IOException {
            if (raw == null)
                return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
                List<String> list = params.get(name);
                if (list == null) {
                    list = new ArrayList<String>();
                    params.put(name, list);
                }
                list.add(value);
            }
        }

        String param(String name) {
            List<String> list = params.get(name);
            return list == null ? null : list.get(0);
        }

        List<String> params(String name) {
            List<String> list = params.get(name);
            return list == null ? Collections.<String>emptyList() : list;
        }

        Map<String, String> firstValues() {
            Map<String, String> map = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> e : params.entrySet())
                map.put(e.getKey(), e.getValue().get(0));
            return map;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** The error form both APIs read: a status other than success, a code and a message. */
    static JSONObject error(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "error");
            json.put("errorCode", code);
            json.put("errorMessage", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendHtml(HttpExchange ex, String html) throws IOException {
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }
}
