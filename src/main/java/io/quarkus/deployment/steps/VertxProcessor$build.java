package io.quarkus.deployment.steps;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.vertx.runtime.VertxRecorder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Startup task that configures Vert.x on the supplier from "proxykey27" and stores the forceStart
 * result under "proxykey84".
 */
public class VertxProcessor$build implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxProcessor.build");
        deploy_0(startupContext, new Object[5]);
    }

    public void deploy_0(io.quarkus.runtime.StartupContext startupContext, Object[] chainResults) {
        // Both maps start empty. Slots 1/2 and 3/4 each alias one map, so entries configureVertx
        // adds are visible through either slot.
        chainResults[1] = new HashMap<>();
        chainResults[2] = chainResults[1];
        chainResults[3] = new HashMap<>();
        chainResults[4] = chainResults[3];
        chainResults[0] = new VertxRecorder();
        Object p0 = startupContext.getValue("proxykey27");
        Object p1 = chainResults[2];
        LaunchMode p2 = LaunchMode.valueOf("NORMAL");
        Object p3 = startupContext.getValue("io.quarkus.runtime.ShutdownContext");
        Object p4 = chainResults[4];
        Object recorder = chainResults[0];
        ((VertxRecorder) recorder).configureVertx((Supplier) p0, (Map) p1, p2, (ShutdownContext) p3, (Map) p4);
        // This reads the same stored supplier again; nothing in this method replaces it after
        // configureVertx.
        Object p5 = startupContext.getValue("proxykey27");
        startupContext.putValue("proxykey84", ((VertxRecorder) recorder).forceStart((Supplier) p5));
    }
}
