/*
 * Runs one startup task: it creates a VertxCoreRecorder and passes configureVertx the Vert.x
 * configuration, the context's shutdown context and a new empty list. It then stores three results
 * in the startup context under proxykey27, proxykey35 and proxykey36, so any task that reads those
 * keys must run after this one.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;

import java.util.ArrayList;
import java.util.List;

public class VertxCoreProcessor$build implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxCoreProcessor.build");
        // The four slots, indices 0 to 3, are the ones deploy_0 fills, so using another slot means
        // enlarging this array.
        deploy_0(startupContext, new Object[4]);
    }

    public void deploy_0(io.quarkus.runtime.StartupContext startupContext, Object[] chainResults) {
        chainResults[1] = Config.VertxConfiguration;
        chainResults[2] = new ArrayList<>();
        // Slots 2 and 3 hold the same list, so whatever configureVertx puts in it is seen through
        // either slot.
        chainResults[3] = chainResults[2];
        chainResults[0] = new VertxCoreRecorder();
        Object shutdownContext = startupContext.getValue("io.quarkus.runtime.ShutdownContext");
        Object recorder = chainResults[0];
        Object vertxSupplier = ((VertxCoreRecorder) recorder).configureVertx((VertxConfiguration) chainResults[1],
                LaunchMode.NORMAL, (ShutdownContext) shutdownContext, (List) chainResults[3]);
        startupContext.putValue("proxykey27", vertxSupplier);
        Object mainSupplier = ((VertxCoreRecorder) recorder).mainSupplier();
        startupContext.putValue("proxykey35", mainSupplier);
        Object bossSupplier = ((VertxCoreRecorder) recorder).bossSupplier();
        startupContext.putValue("proxykey36", bossSupplier);
    }
}
