/*
 * Test HTTP server that queues the URI of every request and answers each with 204 and no body.
 * Tests take hits in arrival order through nextHit, which decodes the query into a name-to-value
 * map. The constructor starts the server and close stops it, so each instance needs a matching
 * close.
 */
package com.torvodor.analytics.sdk;

import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.torvodor.analytics.sdk.tools.UrlHelper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A tracker endpoint on 127.0.0.1 (ephemeral port) that records the hits it receives.
 */
public class HitServer implements AutoCloseable {

    private final HttpServer server;

    /**
     * Unbounded and thread-safe: the server's thread adds to it, and the test thread polls.
     */
    private final BlockingQueue<URI> hits = new LinkedBlockingQueue<>();

    public HitServer() throws IOException {
        // Port 0 lets the system pick a free port, so parallel servers don't clash. A backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, so requests to /track and to any other path are recorded
        // alike.
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI());
            // A length of -1 sends no response body, matching the 204 status.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        // Reads the bound port at call time, so it is valid only after the constructor has started
        // the server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
    }

    /**
     * The parameters of the next hit, or null when none arrives within the time.
     */
    public Map<String, String> nextHit(long millis) throws InterruptedException {
        URI uri = hits.poll(millis, TimeUnit.MILLISECONDS);
        if (uri == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        // A name that repeats keeps the value of its later pair, since put overwrites.
        for (Pair<String, String> pair : UrlHelper.parse(uri, "UTF-8")) {
            params.put(pair.first, pair.second);
        }
        return params;
    }

    @Override
    public void close() {
        // Delay 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
