package io.quarkus.deployment.steps;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.StaticResourcesRecorder;

import java.util.Set;

/**
 * Startup task that publishes the default route handler under "proxykey92"; the service has no static
 * resources.
 */
public class StaticResourcesProcessor$runtimeInit implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("StaticResourcesProcessor.runtimeInit");
        StaticResourcesRecorder recorder = new StaticResourcesRecorder();
        recorder.staticInit(Set.of());
        startupContext.putValue("proxykey92", recorder.start());
    }
}
