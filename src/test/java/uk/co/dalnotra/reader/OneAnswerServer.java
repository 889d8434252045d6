/*
 * Runs an HTTP server on a free loopback port that answers every path and method with status 200,
 * the given Content-Type and the body's UTF-8 bytes. Tests point the app at baseUrl() to feed it
 * one fixed reply, and close() stops the server at once.
 */
package uk.co.dalnotra.reader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Answers every request with one content type and body, for the answers the stand-in never gives. */
public class OneAnswerServer implements AutoCloseable {
    public final HttpServer server;

    public OneAnswerServer(String contentType, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // With an empty body the length is 0, which HttpServer sends as a chunked reply that
            // carries no data. The empty-answer case in the sign-in tests gets exactly this.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
