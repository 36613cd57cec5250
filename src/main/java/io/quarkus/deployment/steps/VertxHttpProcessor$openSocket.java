/*
 * Starts the HTTP server at startup. A new VertxHttpRecorder's startServer gets the supplier
 * stored under proxykey27, the shutdown context, the build-time and runtime HTTP configuration,
 * and the supplier stored under proxykey32. It also gets LaunchMode.NORMAL, the flags false and
 * true, and an empty string. The tasks that store proxykey27 and proxykey32 must run before this
 * one.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;

import java.util.function.Supplier;

public class VertxHttpProcessor$openSocket implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxHttpProcessor.openSocket");
        deploy_0(startupContext, new Object[3]);
    }

    public void deploy_0(io.quarkus.runtime.StartupContext startupContext, Object[] chainResults) {
        // Any failure, checked or not, passes through rethrow unchanged, so startup sees the
        // original throwable and not a wrapper.
        try {
            chainResults[1] = Config.HttpBuildTimeConfig;
            chainResults[2] = Config.HttpConfiguration_2;
            chainResults[0] = new VertxHttpRecorder();
            Object vertxSupplier = startupContext.getValue("proxykey27");
            Object shutdownContext = startupContext.getValue("io.quarkus.runtime.ShutdownContext");
            Object httpBuildTimeConfig = chainResults[1];
            Object httpConfiguration = chainResults[2];
            Object ioThreads = startupContext.getValue("proxykey32");
            ((VertxHttpRecorder) chainResults[0])
                    .startServer((Supplier) vertxSupplier, (ShutdownContext) shutdownContext,
                    (HttpBuildTimeConfig) httpBuildTimeConfig, (HttpConfiguration) httpConfiguration,
                    LaunchMode.NORMAL, false, true, (Supplier) ioThreads, "");
        } catch (Throwable thrown) {
            // rethrow never returns normally; this throw exists only so the compiler sees that the
            // catch block ends the method.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does no runtime check and the original throwable is thrown
        // exactly as caught.
        throw (T) thrown;
    }
}
