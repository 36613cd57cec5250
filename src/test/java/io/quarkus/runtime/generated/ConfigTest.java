/*
 * Checks that Config.readConfig fills the static fields of Config's nested holders, first from
 * defaults and application properties, then with system properties taking precedence. Each test
 * sets any properties first, then calls readConfig, then reads the fields. clearProperties removes
 * every key after each test, so whichever test runs first, defaultsAndApplicationProperties sees
 * no leftover overrides. The second test also checks nested structures: named OIDC tenants keyed
 * by their segment, and a log category whose quoted name becomes one map key.
 */
package io.quarkus.runtime.generated;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.quarkus.oidc.OidcTenantConfig.ApplicationType;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.microprofile.config.ConfigProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigTest {

    /**
     * Each value differs from what readConfig yields without it, so an override is visible; for
     * example, server-list becomes localhost:31222 instead of localhost:11222.
     */
    private static final Map<String, String> PROPERTIES = Map.of(
            "quarkus.infinispan-client.server-list", "localhost:31222",
            "quarkus.oidc.auth-server-url", "http://localhost:8180/auth",
            "quarkus.oidc.tenant-a.client-id", "client-a",
            "quarkus.oidc.tenant-a.application-type", "web-app",
            "quarkus.log.category.\"io.netty\".level", "WARN",
            "quarkus.shutdown.timeout", "10s");

    @AfterEach
    void clearProperties() {
        PROPERTIES.keySet().forEach(System::clearProperty);
    }

    @Test
    void defaultsAndApplicationProperties() {
        Config.readConfig();
        assertEquals(8080, Config.HttpConfiguration_2.port);
        assertEquals(Duration.ofSeconds(60), Config.HttpConfiguration_2.readTimeout);
        assertEquals(Optional.of("localhost:11222"), Config.InfinispanClientRuntimeConfig.serverList);
        assertEquals(Optional.empty(), Config.ShutdownConfig.timeout);
    }

    @Test
    void systemPropertiesOverrideAndNest() {
        PROPERTIES.forEach(System::setProperty);
        Config.readConfig();
        assertEquals(Optional.of("localhost:31222"), Config.InfinispanClientRuntimeConfig.serverList);
        // The same value must also be visible through the MicroProfile Config API, not only in the
        // generated field.
        assertEquals("localhost:31222",
                ConfigProvider.getConfig().getValue("quarkus.infinispan-client.server-list", String.class));
        // auth-server-url is declared on the superclass of the default tenant, which stands under <<parent>>
        assertEquals(Optional.of("http://localhost:8180/auth"), Config.OidcConfig.defaultTenant.authServerUrl);
        assertEquals(Set.of("tenant-a"), Config.OidcConfig.namedTenants.keySet());
        assertEquals(Optional.of("client-a"), Config.OidcConfig.namedTenants.get("tenant-a").clientId);
        assertEquals(ApplicationType.WEB_APP, Config.OidcConfig.namedTenants.get("tenant-a").applicationType);
        // The named tenant's web-app setting does not leak into the default tenant, which keeps
        // SERVICE.
        assertEquals(ApplicationType.SERVICE, Config.OidcConfig.defaultTenant.applicationType);
        // The quoted segment is one key, with quotes dropped, so the dot inside io.netty does not
        // split it.
        assertEquals(Set.of("io.netty"), Config.LogConfig.categories.keySet());
        assertEquals(Optional.of(Duration.ofSeconds(10)), Config.ShutdownConfig.timeout);
    }
}
