/*
 * Starts the service once for the class, with the Infinispan client pointed at a free port where
 * nothing listens. It then checks over HTTP the health, redirect, OpenAPI and RESTEasy fallback
 * answers. It also checks that the unreachable cache server makes only the client bean fail, and
 * that no CORS header is sent when CORS is not enabled.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.arc.Arc;

import java.net.http.HttpResponse;
import java.util.Optional;

import org.infinispan.client.hotrod.RemoteCacheManager;
import org.infinispan.client.hotrod.exceptions.TransportException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplicationImplTest {

    /**
     * Nothing in this class ever starts a server on this port, so the client's connection attempts
     * fail.
     */
    private static final int INFINISPAN_PORT = TestService.freePort();

    @BeforeAll
    static void start() {
        // The property is set before TestService.start so that the config read at startup contains
        // it.
        System.setProperty("quarkus.infinispan-client.server-list", "localhost:" + INFINISPAN_PORT);
        TestService.start();
    }

    @AfterAll
    static void stop() {
        TestService.stop();
    }

    @Test
    void servesHealthRedirectsOpenApiAndResteasy() throws Exception {
        HttpResponse<String> health = TestService.get("/q/health/ready");
        assertEquals(200, health.statusCode());
        assertTrue(health.body().contains("\"status\": \"UP\""), health.body());

        HttpResponse<String> redirect = TestService.get("/health/live");
        // The old /health paths answer with a permanent redirect to the /q path instead of serving
        // the check.
        assertEquals(301, redirect.statusCode());
        assertEquals(Optional.of("/q/health/live"), redirect.headers().firstValue("Location"));

        assertTrue(TestService.get("/q/openapi").body().contains("openapi: 3.0.3"));
        assertTrue(TestService.get("/q/openapi?format=JSON").body().contains("\"openapi\" : \"3.0.3\""));

        HttpResponse<String> other = TestService.get("/anything");
        assertEquals(404, other.statusCode());
        assertTrue(other.body().contains("Could not find resource"), other.body());
    }

    @Test
    void unreachableInfinispanFailsOnlyTheClientBean() throws Exception {
        // The transport failure surfaces only when the bean is looked up, since start() already
        // succeeded. The health check afterwards shows that the rest of the service keeps running.
        TransportException failure = assertThrows(TransportException.class,
                () -> Arc.container().instance(RemoteCacheManager.class).get());
        assertTrue(failure.getMessage().contains("localhost/127.0.0.1:" + INFINISPAN_PORT), failure.getMessage());
        assertEquals(200, TestService.get("/q/health").statusCode());
    }

    @Test
    void corsIsOffByDefault() throws Exception {
        assertEquals(Optional.empty(),
                TestService.preflight("/q/health").headers().firstValue("Access-Control-Allow-Origin"));
    }
}
