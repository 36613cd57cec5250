package io.quarkus.deployment.steps;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.smallrye.health.runtime.SmallRyeHealthGroupHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeHealthHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeLivenessHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeReadinessHandler;
import io.quarkus.smallrye.health.runtime.SmallRyeWellnessHandler;
import io.quarkus.vertx.http.runtime.BasicRoute;
import io.quarkus.vertx.http.runtime.HandlerType;
import io.quarkus.vertx.http.runtime.VertxHttpRecorder;
import io.vertx.core.Handler;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Startup task that creates the main and framework routers, puts the openapi and health routes on
 * the framework router, and adds matching redirect routes on the main router.
 */
public class VertxHttpProcessor$initializeRouter implements io.quarkus.runtime.StartupTask {

    /**
     * Allocates 27 slots because deploy_0 writes indices 0 through 26; a smaller array would fail
     * with ArrayIndexOutOfBoundsException partway through the routes.
     */
    @Override
    public void deploy(io.quarkus.runtime.StartupContext startupContext) {
        // Set before deploy_0, so the context holds this task's name for the whole of the route
        // work.
        startupContext.setCurrentBuildStepName("VertxHttpProcessor.initializeRouter");
        deploy_0(startupContext, new Object[27]);
    }

    /**
     * Slot 0 holds the recorder; the remaining slots hold each BasicRoute and health handler as it
     * is built, in order of creation.
     */
    public void deploy_0(io.quarkus.runtime.StartupContext startupContext, Object[] chainResults) {
        chainResults[0] = new VertxHttpRecorder();
        // VertxCoreProcessor$build stores this supplier, and ApplicationImpl deploys that task
        // several tasks before this one.
        Object p0 = startupContext.getValue("proxykey27");
        Object recorder = chainResults[0];
        // initializeRouter is called twice with the same supplier. The first result, under
        // "proxykey100", is the main router. The second, under "proxykey101", is the framework
        // router that finalizeRouter mounts under "/q/".
        Object initialRouter = ((VertxHttpRecorder) recorder).initializeRouter((Supplier) p0);
        startupContext.putValue("proxykey100", initialRouter);
        Object p01 = startupContext.getValue("proxykey27");
        // Swapping keys 100 and 101 here would put the health and openapi routes on the main
        // router and the catch-all routes on the framework router.
        Object frameworkRouter = ((VertxHttpRecorder) recorder).initializeRouter((Supplier) p01);
        // Both routers must be stored before any addRoute call, because every later call fetches
        // its router from "proxykey100" or "proxykey101".
        startupContext.putValue("proxykey101", frameworkRouter);
        // Each framework route object is kept in a named local (openApiRoute, healthRoute and so
        // on) because the same instance is registered again on the main router further down.
        chainResults[1] = new BasicRoute();
        Object basicRoute = chainResults[1];
        ((BasicRoute) basicRoute).setPath("/openapi");
        chainResults[2] = basicRoute;
        Object p1 = startupContext.getValue("proxykey101");
        Object openApiRoute = chainResults[2];
        // SmallRyeOpenApiProcessor$handler publishes this handler and runs before this task;
        // unlike the health routes, no handler is created here for "/openapi".
        Object p3 = startupContext.getValue("proxykey22");
        // The handler for "/openapi" is stored by an earlier task under "proxykey22". Every
        // framework route in this method is registered as BLOCKING.
        HandlerType p4 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p1, (Function) openApiRoute, (Handler) p3, p4);
        // The five health routes follow one pattern: a BasicRoute with a path, a new handler
        // instance, then a BLOCKING addRoute on the framework router.
        chainResults[3] = new BasicRoute();
        Object basicRoute1 = chainResults[3];
        ((BasicRoute) basicRoute1).setPath("/health");
        chainResults[4] = basicRoute1;
        // Each health handler goes into two slots (5/6, 9/10, 13/14, 17/18, 21/22); both slots of
        // a pair hold one instance.
        chainResults[5] = new SmallRyeHealthHandler();
        chainResults[6] = chainResults[5];
        Object p12 = startupContext.getValue("proxykey101");
        Object healthRoute = chainResults[4];
        Object p32 = chainResults[6];
        // HandlerType is looked up by name with valueOf, so a misspelt name would throw
        // IllegalArgumentException during startup.
        HandlerType p42 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p12, (Function) healthRoute, (Handler) p32, p42);
        chainResults[7] = new BasicRoute();
        Object basicRoute2 = chainResults[7];
        ((BasicRoute) basicRoute2).setPath("/health/live");
        chainResults[8] = basicRoute2;
        chainResults[9] = new SmallRyeLivenessHandler();
        chainResults[10] = chainResults[9];
        Object p13 = startupContext.getValue("proxykey101");
        Object livenessRoute = chainResults[8];
        Object p33 = chainResults[10];
        HandlerType p43 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p13, (Function) livenessRoute, (Handler) p33, p43);
        chainResults[11] = new BasicRoute();
        Object basicRoute3 = chainResults[11];
        ((BasicRoute) basicRoute3).setPath("/health/ready");
        chainResults[12] = basicRoute3;
        chainResults[13] = new SmallRyeReadinessHandler();
        chainResults[14] = chainResults[13];
        Object p14 = startupContext.getValue("proxykey101");
        Object readinessRoute = chainResults[12];
        Object p34 = chainResults[14];
        HandlerType p44 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p14, (Function) readinessRoute, (Handler) p34, p44);
        chainResults[15] = new BasicRoute();
        Object basicRoute4 = chainResults[15];
        ((BasicRoute) basicRoute4).setPath("/health/group");
        chainResults[16] = basicRoute4;
        chainResults[17] = new SmallRyeHealthGroupHandler();
        chainResults[18] = chainResults[17];
        Object p15 = startupContext.getValue("proxykey101");
        Object healthGroupRoute = chainResults[16];
        Object p35 = chainResults[18];
        HandlerType p45 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p15, (Function) healthGroupRoute, (Handler) p35, p45);
        chainResults[19] = new BasicRoute();
        Object basicRoute5 = chainResults[19];
        ((BasicRoute) basicRoute5).setPath("/health/well");
        chainResults[20] = basicRoute5;
        chainResults[21] = new SmallRyeWellnessHandler();
        chainResults[22] = chainResults[21];
        Object p16 = startupContext.getValue("proxykey101");
        Object wellnessRoute = chainResults[20];
        Object p36 = chainResults[22];
        HandlerType p46 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p16, (Function) wellnessRoute, (Handler) p36, p46);
        // The two catch-all routes go on the main router, not the framework router, and they are
        // the only routes given an explicit order; both use 10001.
        chainResults[23] = new BasicRoute();
        Object basicRoute6 = chainResults[23];
        ((BasicRoute) basicRoute6).setPath("/");
        Integer order = 10001;
        ((BasicRoute) basicRoute6).setOrder(order);
        chainResults[24] = basicRoute6;
        Object p17 = startupContext.getValue("proxykey100");
        Object p27 = chainResults[24];
        Object p37 = startupContext.getValue("proxykey98");
        // These are the only two NORMAL routes; every framework and redirect route is registered
        // BLOCKING.
        HandlerType p47 = HandlerType.valueOf("NORMAL");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p17, (Function) p27, (Handler) p37, p47);
        chainResults[25] = new BasicRoute();
        Object basicRoute7 = chainResults[25];
        ((BasicRoute) basicRoute7).setPath("/*");
        Integer order1 = 10001;
        ((BasicRoute) basicRoute7).setOrder(order1);
        chainResults[26] = basicRoute7;
        Object p18 = startupContext.getValue("proxykey100");
        Object p28 = chainResults[26];
        Object p38 = startupContext.getValue("proxykey98");
        HandlerType p48 = HandlerType.valueOf("NORMAL");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p18, (Function) p28, (Handler) p38, p48);
        ((VertxHttpRecorder) recorder).setNonApplicationRedirectHandler("/q/", "/");
        // Each framework route also gets a redirect handler on the main router
        startupContext.putValue("proxykey104", ((VertxHttpRecorder) recorder).getNonApplicationRedirectHandler());
        // The redirect routes reuse the framework routes' BasicRoute objects. The main router
        // therefore matches the same paths as the framework router: /openapi, /health,
        // /health/live, /health/ready, /health/group and /health/well.
        Object p19 = startupContext.getValue("proxykey100");
        // "proxykey104" is written just above and read straight back to serve the "/openapi"
        // redirect route.
        Object p39 = startupContext.getValue("proxykey104");
        HandlerType p49 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p19, (Function) openApiRoute, (Handler) p39, p49);
        // Each route gets a fresh getNonApplicationRedirectHandler result. It is stored under its
        // own key and read straight back before it is registered.
        startupContext.putValue("proxykey106", ((VertxHttpRecorder) recorder).getNonApplicationRedirectHandler());
        // Keys 106 to 110 hold the redirect handlers for /health, /health/live, /health/ready,
        // /health/group and /health/well, in that order; each key is written once.
        Object p110 = startupContext.getValue("proxykey100");
        Object p310 = startupContext.getValue("proxykey106");
        HandlerType p410 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p110, (Function) healthRoute, (Handler) p310, p410);
        startupContext.putValue("proxykey107", ((VertxHttpRecorder) recorder).getNonApplicationRedirectHandler());
        Object p111 = startupContext.getValue("proxykey100");
        Object p311 = startupContext.getValue("proxykey107");
        HandlerType p411 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p111, (Function) livenessRoute, (Handler) p311, p411);
        startupContext.putValue("proxykey108", ((VertxHttpRecorder) recorder).getNonApplicationRedirectHandler());
        Object p112 = startupContext.getValue("proxykey100");
        Object p312 = startupContext.getValue("proxykey108");
        HandlerType p412 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p112, (Function) readinessRoute, (Handler) p312, p412);
        startupContext.putValue("proxykey109", ((VertxHttpRecorder) recorder).getNonApplicationRedirectHandler());
        Object p113 = startupContext.getValue("proxykey100");
        Object p313 = startupContext.getValue("proxykey109");
        HandlerType p413 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p113, (Function) healthGroupRoute, (Handler) p313, p413);
        startupContext.putValue("proxykey110", ((VertxHttpRecorder) recorder).getNonApplicationRedirectHandler());
        // The wellness redirect is the eighth and last route on the main router, the sixth
        // redirect after the two catch-all routes.
        Object p115 = startupContext.getValue("proxykey100");
        Object p315 = startupContext.getValue("proxykey110");
        HandlerType p415 = HandlerType.valueOf("BLOCKING");
        ((VertxHttpRecorder) recorder).addRoute((RuntimeValue) p115, (Function) wellnessRoute, (Handler) p315, p415);
    }
}
