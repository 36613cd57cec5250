/*
 * Takes the OIDC and TLS configuration objects from the static Config holder and reads a value
 * that an earlier task stored under proxykey27. It passes all three to OidcRecorder.setup and
 * publishes the result under proxykey48. This task therefore relies on proxykey27 being put into
 * the context before it runs.
 */
package io.quarkus.deployment.steps;

import io.quarkus.oidc.runtime.OidcConfig;
import io.quarkus.oidc.runtime.OidcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.TlsConfig;
import io.quarkus.runtime.generated.Config;

import java.util.function.Supplier;

public class OidcBuildStep$setup implements StartupTask {
  @Override
  public void deploy(StartupContext startupContext) {
    startupContext.setCurrentBuildStepName("OidcBuildStep.setup");
    deploy_0(startupContext, new Object[3]);
  }

  public void deploy_0(StartupContext startupContext, Object[] results) {
    results[1] = Config.OidcConfig;

    results[2] = Config.TlsConfig;

    results[0] = new OidcRecorder();

    // The value is held as Object and cast to Supplier only at the setup call.
    Object vertxSupplier = startupContext.getValue("proxykey27");

    startupContext.putValue("proxykey48", ((OidcRecorder)results[0]).setup(
        (OidcConfig)results[1],
        (Supplier)vertxSupplier,
        (TlsConfig)results[2]));
  }
}
