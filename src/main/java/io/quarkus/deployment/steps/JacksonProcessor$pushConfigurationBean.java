/*
 * Builds a JacksonBuildTimeConfig with failOnUnknownProperties set to false and passes it to a new
 * JacksonRecorder's jacksonConfigSupport. The returned value is stored in the startup context
 * under proxykey58, where later startup tasks can read it by that key.
 */
package io.quarkus.deployment.steps;

import io.quarkus.jackson.runtime.JacksonBuildTimeConfig;
import io.quarkus.jackson.runtime.JacksonRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class JacksonProcessor$pushConfigurationBean implements StartupTask {
  @Override
  public void deploy(StartupContext startupContext) {
    startupContext.setCurrentBuildStepName("JacksonProcessor.pushConfigurationBean");
    // The array has three slots: 0 holds the recorder, and 1 and 2 both hold the same config
    // object.
    deploy_0(startupContext, new Object[3]);
  }

  public void deploy_0(StartupContext startupContext, Object[] results) {
    results[1] = new JacksonBuildTimeConfig();

    ((JacksonBuildTimeConfig)results[1]).failOnUnknownProperties = false;

    results[2] = results[1];

    results[0] = new JacksonRecorder();

    startupContext.putValue("proxykey58",
        ((JacksonRecorder)results[0]).jacksonConfigSupport((JacksonBuildTimeConfig)results[2]));
  }
}
