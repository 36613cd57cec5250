/*
 * Entry point that hands the arguments to Quarkus.run, which drives doStart and doStop. doStart
 * loads config, creates one StartupContext and deploys the tasks in array order. Each task reads
 * values that earlier tasks stored in that context, so the array order is a dependency order. On
 * any failure the context is closed before the failure propagates.
 */
package io.quarkus.runner;

import io.quarkus.bootstrap.runner.Timing;
import io.quarkus.deployment.steps.*;
import io.quarkus.runtime.Application;
import io.quarkus.runtime.Quarkus;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.configuration.ProfileManager;
import io.quarkus.runtime.generated.Config;

/**
 * The application that Quarkus.run loads: reads the config, then deploys the startup tasks in the order in
 * which each finds the values it reads.
 */
public class ApplicationImpl extends Application {

    /**
     * Created in doStart and shared by every task; doStop closes it.
     */
    private StartupContext startupContext;

    public static void main(String[] args) {
        Quarkus.run(args);
    }

    @Override
    protected void doStart(String[] args) {
        Timing.staticInitStarted();
        // Loaded before any task runs, because the tasks read their settings from Config's static
        // fields.
        Config.readConfig();
        startupContext = new StartupContext();
        startupContext.setCommandLineArguments(args);
        // Order matters here: VertxCoreProcessor$build must precede every task that reads
        // "proxykey27", initializeRouter must precede finalizeRouter, and finalizeRouter must
        // precede setupShutdown, which reads "proxykey113".
        StartupTask[] tasks = {
                new LoggingResourceProcessor$setupLoggingRuntimeInit(),
                new VertxCoreProcessor$build(),
                new VertxCoreProcessor$eventLoopCount(),
                new BlockingOperationControlBuildStep$blockingOP(),
                new ThreadPoolSetup$createExecutor(),
                new JacksonProcessor$pushConfigurationBean(),
                new InfinispanClientProcessor$build(),
                new HttpSecurityProcessor$initPermissions(),
                new ArcProcessor$initializeContainer(),
                new OidcBuildStep$setup(),
                new VertxProcessor$build(),
                new SyntheticBeansProcessor$initRuntime(),
                new ResteasyStandaloneBuildStep$staticInit(),
                new StaticResourcesProcessor$runtimeInit(),
                new ResteasyStandaloneBuildStep$boot(),
                new SmallRyeOpenApiProcessor$handler(),
                new VertxHttpProcessor$cors(),
                new HttpSecurityProcessor$setupAuthenticationMechanisms(),
                new VertxHttpProcessor$initializeRouter(),
                new VertxHttpProcessor$finalizeRouter(),
                new ShutdownListenerBuildStep$setupShutdown(),
                new VertxHttpProcessor$openSocket() };
        // Rethrowing the caught Throwable compiles without a throws clause because deploy declares
        // no checked exceptions; a checked one from openSocket's rethrow still propagates
        // unchanged.
        try {
            for (StartupTask task : tasks) {
                task.deploy(startupContext);
            }
        } catch (Throwable failure) {
            startupContext.close();
            throw failure;
        }
        // Reached only when every task has deployed without throwing.
        Timing.printStartupTime(getName(), null, Application.class.getPackage().getImplementationVersion(),
                "cdi, infinispan-client, jackson, oidc, resteasy, security, smallrye-health, smallrye-openapi, vertx",
                ProfileManager.getActiveProfile(), false);
    }

    @Override
    protected void doStop() {
        startupContext.close();
    }

    @Override
    public String getName() {
        return "security";
    }
}
