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
    deploy_0(startupContext, new Object[4]);
  }

  public void deploy_0(StartupContext startupContext, Object[] results) {
    results[1] = Config.HttpConfiguration_2;

    // responseBufferSize is set to 8191 on this instance before it reaches vertxRequestHandler.
    results[2] = new ResteasyVertxConfig();

    ((ResteasyVertxConfig)results[2]).responseBufferSize = 8191;

    results[3] = results[2];

    results[0] = new ResteasyStandaloneRecorder();

    // Earlier tasks must already have stored the values under "proxykey27", "proxykey88" and
    // "proxykey25" as a Supplier, a BeanContainer and an Executor. Any other type fails the casts
    // with ClassCastException.
    Object objStartupContextgetValue0 = startupContext.getValue("proxykey27");

    Object objStartupContextgetValue1 = startupContext.getValue("proxykey88");

    Object objStartupContextgetValue2 = startupContext.getValue("proxykey25");

    // The same recorder instance builds the handler and then has start called on it.
    Object objresults0 = results[0];

    startupContext.putValue("proxykey98", ((ResteasyStandaloneRecorder)objresults0)
            .vertxRequestHandler((Supplier) (Supplier)objStartupContextgetValue0,
            (BeanContainer) (BeanContainer)objStartupContextgetValue1,
            (Executor) (Executor)objStartupContextgetValue2,
            results[1] == null ? (io.quarkus.vertx.http.runtime.HttpConfiguration) null
                    : (io.quarkus.vertx.http.runtime.HttpConfiguration)results[1],
            results[3] == null ? (io.quarkus.resteasy.runtime.ResteasyVertxConfig) null
                    : (io.quarkus.resteasy.runtime.ResteasyVertxConfig)results[3]));

    // start runs only after the handler is published under "proxykey98".
    Object objStartupContextgetValue3 = startupContext.getValue("io.quarkus.runtime.ShutdownContext");

    ((ResteasyStandaloneRecorder)objresults0).start((io.quarkus.runtime.ShutdownContext)objStartupContextgetValue3, false);
  }
}
