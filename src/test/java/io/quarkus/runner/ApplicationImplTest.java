package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplicationImplTest {

    @BeforeAll
    static void start() {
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
        assertEquals(301, redirect.statusCode());
        assertEquals(Optional.of("/q/health/live"), redirect.headers().firstValue("Location"));

        assertTrue(TestService.get("/q/openapi").body().contains("openapi: 3.0.3"));
        assertTrue(TestService.get("/q/openapi?format=JSON").body().contains("\"openapi\" : \"3.0.3\""));

        HttpResponse<String> other = TestService.get("/anything");
        assertEquals(404, other.statusCode());
        assertTrue(other.body().contains("Could not find resource"), other.body());
    }

    @Test
    void corsIsOffByDefault() throws Exception {
        assertEquals(Optional.empty(),
                TestService.preflight("/q/health").headers().firstValue("Access-Control-Allow-Origin"));
    }
}
