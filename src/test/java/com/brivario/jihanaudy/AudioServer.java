/*
 * Each request is handled on a cached thread pool, so a /slow/ response that is waiting does not
 * hold up other requests. A single latch holds back every slow response until release(), and
 * close() releases it before stopping, so no handler is left waiting.
 */
package com.brivario.jihanaudy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The tests' HTTP server on this machine: /audio/* answers 1000 bytes of audio, /slow/* 3 MB that
 * stop after the first 100 kB until release(), /page.html a page, anything else 404.
 */
final class AudioServer implements AutoCloseable {
    static final int SIZE = 1000;
    private final HttpServer server;
    private final CountDownLatch released = new CountDownLatch(1);

    AudioServer() throws IOException {
        // Port 0 lets the system pick a free loopback port; url() reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        released.countDown();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean slow = path.startsWith("/slow/");
        if (path.equals("/page.html")) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // A length of 0 selects chunked encoding, so the page body can be any length.
            exchange.sendResponseHeaders(200, 0);
        } else if (slow || path.startsWith("/audio/")) {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length must match what is written below: 3,000,000 for slow paths
            // (100,000 + 2,900,000) and SIZE otherwise.
            exchange.sendResponseHeaders(200, slow ? 3_000_000 : SIZE);
        } else {
            // -1 means the response has no body; the stream is still closed below, which ends the
            // exchange.
            exchange.sendResponseHeaders(404, -1);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            if (slow) {
                out.write(new byte[100_000]);
                out.flush();
                // Waits at most 20 s: if never released, the rest of the body is sent anyway, and
                // the false result is ignored.
                released.await(20, TimeUnit.SECONDS);
                out.write(new byte[2_900_000]);
            } else if (path.equals("/page.html")) {
                out.write("<html></html>".getBytes());
            } else if (path.startsWith("/audio/")) {
                out.write(new byte[SIZE]);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the body stream is still closed by try-with-resources.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        release();
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
