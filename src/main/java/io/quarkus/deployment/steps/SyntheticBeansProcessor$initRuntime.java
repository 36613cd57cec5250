/*
 * Hands ArC a map of two context keys to suppliers: the value under "proxykey48" is cast straight
 * to a Supplier, while the RuntimeValue under "proxykey84", stored earlier by
 * VertxProcessor$build, is first wrapped by createSupplier.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Startup task that stores the suppliers behind the TenantConfigBean and Vertx beans, from "proxykey48" and
 * "proxykey84".
 */
public class SyntheticBeansProcessor$initRuntime implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("SyntheticBeansProcessor.initRuntime");
        ArcRecorder recorder = new ArcRecorder();
        // Map.of rejects null values, so a missing entry makes this call throw
        // NullPointerException.
        recorder.initRuntimeSupplierBeans(Map.of(
                "proxykey48", (Supplier<?>) startupContext.getValue("proxykey48"),
                "proxykey84", recorder.createSupplier((RuntimeValue<?>) startupContext.getValue("proxykey84"))));
    }
}
