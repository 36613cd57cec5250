/*
 * Builds a request handler through ResteasyStandaloneRecorder and then starts that recorder. HTTP
 * configuration comes from the static Config holder, and a ResteasyVertxConfig is built with
 * responseBufferSize 8191. Three values stored by earlier tasks are read under proxykey27,
 * proxykey88 and proxykey25. The handler returned by vertxRequestHandler is stored under
 * proxykey98 before start is called with the shutdown context and false.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.resteasy.runtime.ResteasyVertxConfig;
import io.quarkus.resteasy.runtime.standalone.ResteasyStandaloneRecorder;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.generated.Config;
import io.quarkus.vertx.http.runtime.HttpConfiguration;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

public class ResteasyStandaloneBuildStep$boot implements StartupTask {
  @Override
  public void deploy(StartupContext startupContext) {
    startupContext.setCurrentBuildStepName("ResteasyStandaloneBuildStep.boot");
    // There are four slots: 0 is the recorder, 1 the HTTP configuration, and 2 and 3 the same
    // ResteasyVertxConfig object.
    deploy_0(startupContext, new Object[4]);
  }

  public void deploy_0(StartupContext startupContext, Object[] results) {
    results[1] = Config.HttpConfiguration_2;

    results[2] = new ResteasyVertxConfig();

    ((ResteasyVertxConfig)results[2]).responseBufferSize = 8191;

    results[3] = results[2];

    results[0] = new ResteasyStandaloneRecorder();

    Object vertxSupplier = startupContext.getValue("proxykey27");

    Object beanContainer = startupContext.getValue("proxykey88");

    Object executor = startupContext.getValue("proxykey25");

    // One recorder instance serves both vertxRequestHandler and start, so start runs on the
    // recorder that built the handler.
    Object recorder = results[0];

    startupContext.putValue("proxykey98", ((ResteasyStandaloneRecorder)recorder)
            .vertxRequestHandler((Supplier)vertxSupplier,
            (BeanContainer)beanContainer,
            (Executor)executor,
            (HttpConfiguration)results[1],
            (ResteasyVertxConfig)results[3]));

    // This value is looked up by the ShutdownContext class name as its key, unlike the proxykey
    // entries.
    Object shutdownContext = startupContext.getValue("io.quarkus.runtime.ShutdownContext");

    ((ResteasyStandaloneRecorder)recorder).start((ShutdownContext)shutdownContext, false);
  }
}
