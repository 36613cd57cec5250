/*
 * Maps three policy names to constructors and passes that map, with the HTTP build-time config, to
 * HttpSecurityRecorder.initPermissions. The result goes under "proxykey63", where
 * ArcProcessor$initializeContainer reads it back and casts it to BeanContainerListener. This task
 * therefore has to run before that one.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.security.AuthenticatedHttpSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.DenySecurityPolicy;
import io.quarkus.vertx.http.runtime.security.HttpSecurityPolicy;
import io.quarkus.vertx.http.runtime.security.HttpSecurityRecorder;
import io.quarkus.vertx.http.runtime.security.PermitSecurityPolicy;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Startup task that publishes, under "proxykey63", the bean container listener that hands the
 * quarkus.http.auth.permission.* paths and the named policies to the path matching policy.
 */
public class HttpSecurityProcessor$initPermissions implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("HttpSecurityProcessor.initPermissions");
        // Each value is a constructor reference, so every call to a supplier's get makes a new
        // policy instance rather than sharing one built here; Map.of throws on a duplicate name or
        // a null.
        Map<String, Supplier<HttpSecurityPolicy>> policies = Map.of(
                "deny", DenySecurityPolicy::new,
                "permit", PermitSecurityPolicy::new,
                "authenticated", AuthenticatedHttpSecurityPolicy::new);
        startupContext.putValue("proxykey63",
                new HttpSecurityRecorder().initPermissions(Config.HttpBuildTimeConfig, policies));
    }
}
