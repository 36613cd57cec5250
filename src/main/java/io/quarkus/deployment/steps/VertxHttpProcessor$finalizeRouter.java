/*
 * Builds the final HTTP routing at startup. A VertxHttpRecorder creates a graceful shutdown
 * handler and mounts a framework router at "/q/". It wraps three handlers from the startup context
 * in priority-tagged filters and passes them, with configuration objects and more context values,
 * to finalizeRouter. Every key it reads except proxykey113 must already be in the context, so the
 * tasks that store them, such as the one that stores proxykey27, have to run first.
 */
package io.quarkus.deployment.steps;

import io.quarkus.arc.runtime.BeanContainer;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.LiveReloadConfig;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.generated.Config;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.quarkus.vertx.http.runtime.filters.Filters;
import io.quarkus.vertx.http.runtime.filters.GracefulShutdownFilter;
import io.vertx.core.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class VertxHttpProcessor$finalizeRouter implements io.quarkus.runtime.StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxHttpProcessor.finalizeRouter");
        // Thirteen slots are allocated because the highest slot deploy_0 writes is index 12.
        deploy_0(startupContext, new Object[13]);
    }

    public void deploy_0(io.quarkus.runtime.StartupContext startupContext, Object[] chainResults) {
        chainResults[0] = new VertxHttpRecorder();
        Object recorder = chainResults[0];
        Object gracefulShutdownFilter = ((VertxHttpRecorder) recorder).createGracefulShutdownHandler();
        // This must happen before finalizeRouter, which reads the handler back from the context
        // under proxykey113 instead of using this local.
        startupContext.putValue("proxykey113", gracefulShutdownFilter);
        Object p0 = startupContext.getValue("proxykey100");
        Object p1 = startupContext.getValue("proxykey101");
        ((VertxHttpRecorder) recorder).mountFrameworkRouter((RuntimeValue) p0, (RuntimeValue) p1, "/q/");
        chainResults[7] = new ArrayList<>();
        chainResults[1] = new Filters.SimpleFilter();
        Object simpleFilter1 = chainResults[1];
        Object handler1 = startupContext.getValue("proxykey34");
        ((Filters.SimpleFilter) simpleFilter1).setHandler((Handler) handler1);
        ((Filters.SimpleFilter) simpleFilter1).setPriority(300);
        chainResults[2] = simpleFilter1;
        chainResults[3] = new Filters.SimpleFilter();
        Object simpleFilter2 = chainResults[3];
        Object handler2 = startupContext.getValue("proxykey51");
        ((Filters.SimpleFilter) simpleFilter2).setHandler((Handler) handler2);
        ((Filters.SimpleFilter) simpleFilter2).setPriority(200);
        chainResults[4] = simpleFilter2;
        chainResults[5] = new Filters.SimpleFilter();
        Object simpleFilter3 = chainResults[5];
        Object handler3 = startupContext.getValue("proxykey52");
        ((Filters.SimpleFilter) simpleFilter3).setHandler((Handler) handler3);
        ((Filters.SimpleFilter) simpleFilter3).setPriority(100);
        chainResults[6] = simpleFilter3;
        // Slots 2, 4 and 6 hold the same objects as slots 1, 3 and 5. The list therefore gets
        // those three filters in creation order: priority 300, then 200, then 100.
        Object list = chainResults[7];
        Object filter1 = chainResults[2];
        ((Collection) list).add(filter1);
        Object filter2 = chainResults[4];
        ((Collection) list).add(filter2);
        Object filter3 = chainResults[6];
        ((Collection) list).add(filter3);
        chainResults[8] = list;
        chainResults[9] = Config.LiveReloadConfig;
        // finalizeRouter gets an empty Optional here rather than null.
        chainResults[10] = Optional.empty();
        chainResults[11] = Config.HttpConfiguration_2;
        chainResults[12] = Config.ShutdownConfig;
        Object beanContainer = startupContext.getValue("proxykey88");
        Object bodyHandlerConsumer = startupContext.getValue("proxykey92");
        Object list2 = chainResults[8];
        Object vertxSupplier = startupContext.getValue("proxykey27");
        Object liveReloadConfig = chainResults[9];
        Object optionalValue = chainResults[10];
        Object mainRouter = startupContext.getValue("proxykey100");
        Object httpConfiguration = chainResults[11];
        Object gracefulShutdownHandler = startupContext.getValue("proxykey113");
        Object shutdownConfig = chainResults[12];
        // Every argument is cast from Object, so the order of values must match finalizeRouter's
        // parameters exactly. Among the context and configuration values, the call also passes the
        // path "/", LaunchMode.NORMAL, false and null.
        Object executor = startupContext.getValue("proxykey25");
        ((VertxHttpRecorder) recorder).finalizeRouter((BeanContainer) beanContainer, (Consumer) bodyHandlerConsumer,
                (List) list2, (Supplier) vertxSupplier, (LiveReloadConfig) liveReloadConfig, (Optional) optionalValue,
                (RuntimeValue) mainRouter, "/", LaunchMode.NORMAL, false, null, (HttpConfiguration) httpConfiguration,
                (GracefulShutdownFilter) gracefulShutdownHandler, (ShutdownConfig) shutdownConfig,
                (Executor) executor);
    }
}
