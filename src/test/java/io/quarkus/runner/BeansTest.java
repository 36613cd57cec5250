/*
 * Checks, against a started service, that the Arc container hands out the beans wired from
 * recorder suppliers. These are an ObjectMapper that tolerates unknown JSON fields, and the very
 * Vert.x instance, event-loop groups and event bus the server runs on.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.channel.EventLoopGroup;
import io.quarkus.arc.Arc;
import io.quarkus.netty.BossEventLoopGroup;
import io.quarkus.netty.MainEventLoopGroup;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.impl.VertxInternal;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.enterprise.util.AnnotationLiteral;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BeansTest {

    /**
     * Declares only executionId, so readValue succeeds only if the extra unknown field in the JSON
     * is ignored.
     */
    public static class Decision {
        public String executionId;
    }

    @BeforeAll
    static void start() {
        TestService.start();
    }

    @AfterAll
    static void stop() {
        TestService.stop();
    }

    @Test
    void objectMapperIgnoresUnknownProperties() throws Exception {
        ObjectMapper mapper = Arc.container().instance(ObjectMapper.class).get();
        assertEquals("e1", mapper.readValue("{\"executionId\":\"e1\",\"unknown\":1}", Decision.class).executionId);
    }

    @Test
    void vertxEventBusAndEventLoopBeansAreTheServersOwn() throws Exception {
        Vertx vertx = Arc.container().instance(Vertx.class).get();
        // assertSame rather than assertEquals: the bean must be the exact instance the core
        // recorder created, not a second Vert.x.
        assertSame(VertxCoreRecorder.getVertx().get(), vertx);
        // The qualifier literals select between the two EventLoopGroup beans. Main must be the
        // Vert.x event-loop group and Boss the acceptor group.
        assertSame(((VertxInternal) vertx).getEventLoopGroup(), Arc.container()
                .instance(EventLoopGroup.class, new AnnotationLiteral<MainEventLoopGroup>() {}).get());
        assertSame(((VertxInternal) vertx).getAcceptorEventLoopGroup(), Arc.container()
                .instance(EventLoopGroup.class, new AnnotationLiteral<BossEventLoopGroup>() {}).get());

        EventBus bus = Arc.container().instance(EventBus.class).get();
        CompletableFuture<Object> received = new CompletableFuture<>();
        // A message sent through the injected bus reaches a consumer registered on
        // vertx.eventBus(), which shows that both are one bus. The five-second limit keeps broken
        // wiring from hanging the test.
        vertx.eventBus().consumer("decisions", message -> received.complete(message.body()));
        bus.send("decisions", "d1");
        assertEquals("d1", received.get(5, TimeUnit.SECONDS));
    }
}
