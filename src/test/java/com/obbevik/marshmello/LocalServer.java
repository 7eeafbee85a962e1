/*
 * Serves fixed bodies over HTTP on localhost for the tests: serve registers a body and content
 * type under a path, and the single handler answers each request from those two maps, with 404 for
 * any other path. The maps are concurrent because tests add paths while the handler runs on the
 * server's own thread. close stops the server at once so the next test can bind the port.
 */
package com.obbevik.marshmello;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The machine's own HTTP server on the port that the shipped track arrays name: it serves the
 * bodies put under a path, with their content type, and 404 for anything else.
 */
final class LocalServer implements AutoCloseable {
    static final int PORT = 47800;

    private final HttpServer server;
    /**
     * Keyed by the request path without its query string, as getPath returns it.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    LocalServer serve(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        types.put(path, contentType);
        return this;
    }

    LocalServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // A delay of 0 stops without waiting for exchanges in progress.
        server.stop(0);
    }
}
