package io.quarkus.deployment.steps;

import io.quarkus.arc.ArcContainer;
import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.arc.runtime.BeanContainerListener;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * Startup task that starts the Arc container on the executor under "proxykey25", stores the suppliers behind
 * the synthetic beans known so far and publishes the bean container under "proxykey88", after the listeners
 * stored under "proxykey64" and "proxykey63" have seen it.
 */
public class ArcProcessor$initializeContainer implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("ArcProcessor.initializeContainer");
        try {
            ArcRecorder recorder = new ArcRecorder();
            recorder.initStaticSupplierBeans(Map.of(
                    "proxykey58", (Supplier<?>) startupContext.getValue("proxykey58"),
                    "proxykey35", (Supplier<?>) startupContext.getValue("proxykey35"),
                    "proxykey36", (Supplier<?>) startupContext.getValue("proxykey36"),
                    "InfinispanClientRuntimeConfig", () -> Config.InfinispanClientRuntimeConfig));
            ArcContainer container = recorder.getContainer(
                    (ShutdownContext) startupContext.getValue("io.quarkus.runtime.ShutdownContext"));
            recorder.initExecutor((ExecutorService) startupContext.getValue("proxykey25"));
            List<BeanContainerListener> listeners = List.of(
                    (BeanContainerListener) startupContext.getValue("proxykey64"),
                    (BeanContainerListener) startupContext.getValue("proxykey63"));
            startupContext.putValue("proxykey88", recorder.initBeanContainer(container, listeners));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to start the bean container", e);
        }
    }
}
