/*
 * Runs the application inside the test JVM and gives tests helpers that send HTTP requests to it.
 * The port is picked once, when the class loads. start() hands that port to the application
 * through the quarkus.http.port system property, so start must come before any request. Every
 * helper builds a localhost URI on that same port and goes through send, which reads the response
 * body as a string.
 */
package io.quarkus.runner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Starts the service in this JVM on a free port; surefire gives every test class a JVM of its own.
 */
final class TestService {

    /**
     * Fixed at class initialization, before start reads it; the port is only known to be free at
     * that instant.
     */
    static final int PORT = freePort();

    private static final ApplicationImpl APPLICATION = new ApplicationImpl();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestService() {
    }

    static void start() {
        // Must be set before start, or the application would not see this port.
        System.setProperty("quarkus.http.port", String.valueOf(PORT));
        APPLICATION.start(new String[0]);
    }

    static void stop() {
        APPLICATION.stop();
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + path));
    }

    static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send(request(path));
    }

    /** A CORS preflight request from http://example.org for a GET. */
    static HttpResponse<String> preflight(String path) throws IOException, InterruptedException {
        return send(request(path).method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://example.org")
                .header("Access-Control-Request-Method", "GET"));
    }

    static int freePort() {
        // Port 0 lets the operating system choose an unused port, and try-with-resources closes
        // the socket so the application can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
