/*
 * Registers a single blocking-operation detector, made by a fresh VertxCoreRecorder, as the whole
 * list given to BlockingOperationRecorder.control; the task reads no value from the StartupContext
 * and stores none.
 */
package io.quarkus.deployment.steps;

import io.quarkus.runtime.BlockingOperationRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;

import java.util.List;

/**
 * Startup task that tells BlockingOperationControl how to detect a Vert.x IO thread.
 */
public class BlockingOperationControlBuildStep$blockingOP implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("BlockingOperationControlBuildStep.blockingOP");
        new BlockingOperationRecorder().control(List.of(new VertxCoreRecorder().detector()));
    }
}
