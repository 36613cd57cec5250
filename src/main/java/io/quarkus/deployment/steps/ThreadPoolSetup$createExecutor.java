/*
 * Builds the worker executor from the thread pool config and the ShutdownContext, and stores it
 * where VertxHttpProcessor$finalizeRouter reads it back as an Executor.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.ExecutorRecorder;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;

/**
 * Startup task that creates the worker executor and publishes it under "proxykey25".
 */
public class ThreadPoolSetup$createExecutor implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("ThreadPoolSetup.createExecutor");
        // The ShutdownContext is looked up under its own class name rather than a proxykey, and
        // the launch mode is fixed to NORMAL.
        startupContext.putValue("proxykey25", new ExecutorRecorder().setupRunTime(
                (ShutdownContext) startupContext.getValue("io.quarkus.runtime.ShutdownContext"),
                Config.ThreadPoolConfig, LaunchMode.NORMAL));
    }
}
