/*
 * Runs an embedded Infinispan server with a Hot Rod endpoint on a free port, points the client at
 * it, and starts the service. It then compares the client's RemoteCacheManager with the settings
 * produced by the generated Infinispan startup task. The checks cover the protofiles on the
 * marshaller, per-cache configurations and templates, and the server address. They also confirm
 * that the protofiles reached the server's metadata cache and that a write through the client is
 * visible on the server. The server stops only after the service, so the client never loses it
 * while running.
 */
package io.quarkus.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.quarkus.arc.Arc;
import io.quarkus.deployment.steps.InfinispanClientProcessor$build;
import io.quarkus.runtime.StartupContext;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.infinispan.client.hotrod.RemoteCacheManager;
import org.infinispan.client.hotrod.configuration.Configuration;
import org.infinispan.client.hotrod.configuration.RemoteCacheConfiguration;
import org.infinispan.commons.marshall.ProtoStreamMarshaller;
import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.configuration.global.GlobalConfigurationBuilder;
import org.infinispan.globalstate.ConfigurationStorage;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.server.core.admin.embeddedserver.EmbeddedServerAdminOperationHandler;
import org.infinispan.server.hotrod.HotRodServer;
import org.infinispan.server.hotrod.configuration.HotRodServerConfigurationBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InfinispanTest {

    private static final int PORT = TestService.freePort();
    /**
     * Prefix of the settings keys under which each protofile's text is stored, with the file name
     * appended.
     */
    private static final String PROTOFILE = "infinispan.client.hotrod.protofile.";

    @TempDir
    static Path state;

    private static DefaultCacheManager server;
    private static HotRodServer hotRod;

    @BeforeAll
    static void start() {
        GlobalConfigurationBuilder global = new GlobalConfigurationBuilder().nonClusteredDefault();
        // Global state with OVERLAY configuration storage is kept in the per-class temp directory.
        // The template is defined so the models cache can be created from it by name.
        global.globalState().enable().persistentLocation(state.toString())
                .configurationStorage(ConfigurationStorage.OVERLAY);
        server = new DefaultCacheManager(global.build());
        server.defineConfiguration("org.infinispan.LOCAL", new ConfigurationBuilder().template(true).build());
        hotRod = new HotRodServer();
        // The admin operations handler lets the server accept the client's administrative requests
        // over Hot Rod.
        hotRod.start(new HotRodServerConfigurationBuilder().host("localhost").port(PORT)
                .adminOperationsHandler(new EmbeddedServerAdminOperationHandler()).build(), server);
        System.setProperty("quarkus.infinispan-client.server-list", "localhost:" + PORT);
        TestService.start();
    }

    @AfterAll
    static void stop() {
        TestService.stop();
        hotRod.stop();
        server.stop();
    }

    @Test
    void remoteCacheManagerCarriesTheTaskSettings() {
        Object[] task = new Object[5];
        // deploy_0 writes its results into the array. Index 3 holds the Properties the assertions
        // below compare against.
        new InfinispanClientProcessor$build().deploy_0(new StartupContext(), task);
        Properties settings = (Properties) task[3];

        RemoteCacheManager manager = Arc.container().instance(RemoteCacheManager.class).get();
        Configuration configuration = manager.getConfiguration();
        // the protofiles are registered on the marshaller instance that the task put into its settings
        ProtoStreamMarshaller marshaller = (ProtoStreamMarshaller) configuration.marshaller();
        assertTrue(marshaller.getSerializationContext().getFileDescriptors().containsKey("decision.proto"));
        Map<String, RemoteCacheConfiguration> caches = configuration.remoteCaches();
        assertEquals(settings.get("infinispan.client.hotrod.cache.decisions.configuration"),
                caches.get("decisions").configuration());
        assertEquals(settings.get("infinispan.client.hotrod.cache.explainability-results.configuration"),
                caches.get("explainability-results").configuration());
        // models has no explicit configuration, so it is checked by its template name instead.
        assertEquals("org.infinispan.LOCAL", caches.get("models").templateName());
        // Exactly three means no remote cache configuration exists beyond the three checked.
        assertEquals(3, caches.size());
        assertEquals("localhost", configuration.servers().get(0).host());
        assertEquals(PORT, configuration.servers().get(0).port());

        for (String file : List.of("decision.proto", "org/infinispan/protostream/message-wrapping.proto",
                "org/infinispan/query/remote/client/query.proto")) {
            // ___protobuf_metadata is the server cache that holds registered protofiles, and each
            // must match the text the task carries.
            assertEquals(settings.get(PROTOFILE + file), server.getCache("___protobuf_metadata").get(file), file);
        }

        // The round trip from client to server cache shows that models exists on the server and is
        // reachable.
        manager.getCache("models").put("decision-1", "model");
        assertEquals("model", server.getCache("models").get("decision-1"));
    }
}
