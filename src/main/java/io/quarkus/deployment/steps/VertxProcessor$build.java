/*
 * Runs a VertxRecorder step that hands configureVertx the supplier stored under proxykey27, the
 * shutdown context and two new empty maps. It then stores the result of forceStart under
 * proxykey84, so a task that stores proxykey27 has to run first.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.vertx.runtime.VertxRecorder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class VertxProcessor$build implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxProcessor.build");
        deploy_0(startupContext, new Object[5]);
    }

    public void deploy_0(io.quarkus.runtime.StartupContext startupContext, Object[] chainResults) {
        chainResults[1] = new HashMap<>();
        // Each map sits in two slots (1 and 2, then 3 and 4), and configureVertx gets the later
        // slot of each pair, which is the same map object.
        chainResults[2] = chainResults[1];
        chainResults[3] = new HashMap<>();
        chainResults[4] = chainResults[3];
        chainResults[0] = new VertxRecorder();
        Object vertxSupplier = startupContext.getValue("proxykey27");
        Object shutdownContext = startupContext.getValue("io.quarkus.runtime.ShutdownContext");
        Object recorder = chainResults[0];
        ((VertxRecorder) recorder).configureVertx((Supplier) vertxSupplier, (Map) chainResults[2], LaunchMode.NORMAL,
                (ShutdownContext) shutdownContext, (Map) chainResults[4]);
        // proxykey27 is read from the context again here rather than reusing vertxSupplier, so
        // forceStart gets whatever the key holds at this point.
        startupContext.putValue("proxykey84",
                ((VertxRecorder) recorder).forceStart((Supplier) startupContext.getValue("proxykey27")));
    }
}
