/*
 * Runs a JDK HttpServer on the loopback address, on a port the system picks because port 0 is
 * passed, so tests can fetch real HTTP responses. url builds addresses from the bound port. serve
 * and handle register paths, and each request to a path made through handle adds one to hits
 * before its handler runs. close stops the server, which try-with-resources does for the tests.
 */
package com.mivorio.dev641680.app776916;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1, on a port it picks, serving fixed bodies and counting the requests.
 */
final class LocalServer implements AutoCloseable {
    final AtomicInteger hits = new AtomicInteger();
    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends status 200 with the exact body length, so the client knows where the body ends.
     */
    void serve(String path, final String contentType, final byte[] body) {
        handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    /**
     * createContext matches by path prefix, so a request to any path not under a registered one
     * gets the server's 404.
     */
    void handle(String path, final HttpHandler handler) {
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            handler.handle(exchange);
        });
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
