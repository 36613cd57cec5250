/*
 * Builds two HTTP security handlers from one HttpSecurityRecorder and stores them in the
 * StartupContext for later tasks; it reads no value from the context.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.security.HttpSecurityRecorder;

/**
 * Startup task that publishes the authentication filter handler under "proxykey51" and the authorization
 * filter handler under "proxykey52".
 */
public class HttpSecurityProcessor$setupAuthenticationMechanisms implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("HttpSecurityProcessor.setupAuthenticationMechanisms");
        HttpSecurityRecorder recorder = new HttpSecurityRecorder();
        // The authentication handler's only input is the proactive flag from the HTTP build-time
        // config, while the permission-check handler below takes no arguments.
        startupContext.putValue("proxykey51",
                recorder.authenticationMechanismHandler(Config.HttpBuildTimeConfig.auth.proactive));
        startupContext.putValue("proxykey52", recorder.permissionCheckHandler());
    }
}
