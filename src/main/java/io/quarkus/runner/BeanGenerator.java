/*
 * Builds a Jandex index of every class on the class path plus the java.base module and hands it to
 * Arc's BeanProcessor, which writes the generated bean classes and service-provider files into the
 * output directory. The exclude filter keeps only the classes named in BEANS and classes whose
 * flags have the 0x2000 bit set. The processor also registers six synthetic singletons, each
 * created from a supplier that the runtime stores in ArcRecorder.supplierMap. That supplier must
 * already be in the map when the bean is first created, because the generated creator reads the
 * map at that point.
 */
package io.quarkus.runner;

import io.quarkus.arc.processor.BeanConfigurator;
import io.quarkus.arc.processor.BeanProcessor;
import io.quarkus.arc.processor.BeanRegistrar;
import io.quarkus.arc.processor.ResourceOutput;
import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.gizmo.FieldDescriptor;
import io.quarkus.gizmo.MethodDescriptor;
import io.quarkus.gizmo.ResultHandle;
import io.quarkus.infinispan.client.runtime.InfinispanClientRuntimeConfig;
import io.quarkus.jackson.runtime.JacksonConfigSupport;
import io.quarkus.netty.BossEventLoopGroup;
import io.quarkus.netty.MainEventLoopGroup;
import io.quarkus.oidc.runtime.TenantConfigBean;
import io.netty.channel.EventLoopGroup;
import io.vertx.core.Vertx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Singleton;

import org.jboss.jandex.Indexer;

/**
 * Build-time tool, run by the build after compilation: generates the Arc bean classes of the service with
 * arc-processor into the directory given as the first argument. arc-processor is not on the runtime classpath.
 */
public class BeanGenerator {

    /** The bean classes the service's routes and recorders reach; every other bean class is left out. */
    static final Set<String> BEANS = Set.of(
            "io.quarkus.vertx.http.runtime.RouterProducer",
            "io.quarkus.vertx.http.runtime.CurrentVertxRequest",
            "io.smallrye.health.SmallRyeHealthReporter",
            "io.smallrye.health.AsyncHealthCheckFactory",
            "io.smallrye.health.registry.LivenessHealthRegistry",
            "io.smallrye.health.registry.ReadinessHealthRegistry",
            "io.quarkus.smallrye.openapi.runtime.OpenApiDocumentService",
            "io.quarkus.vertx.http.runtime.security.HttpAuthenticator",
            "io.quarkus.vertx.http.runtime.security.HttpAuthorizer",
            "io.quarkus.vertx.http.runtime.security.PathMatchingHttpSecurityPolicy",
            "io.quarkus.security.spi.runtime.AuthorizationController",
            "io.quarkus.security.runtime.IdentityProviderManagerCreator",
            "io.quarkus.security.runtime.SecurityIdentityAssociation",
            "io.quarkus.oidc.runtime.DefaultTenantConfigResolver",
            "io.quarkus.oidc.runtime.DefaultTokenStateManager",
            "io.quarkus.oidc.runtime.OidcAuthenticationMechanism",
            "io.quarkus.oidc.runtime.OidcIdentityProvider",
            "io.quarkus.infinispan.client.runtime.InfinispanClientProducer",
            "io.quarkus.jackson.runtime.ObjectMapperProducer",
            "io.quarkus.vertx.runtime.VertxProducer",
            "io.smallrye.config.inject.ConfigProducer");

    /**
     * args[0] is the output directory. It need not exist, since write creates the parent
     * directories for each resource. With no argument, the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws IOException {
        Path output = Paths.get(args[0]);
        Indexer indexer = new Indexer();
        // A class-path entry ending in .jar is opened as a zip file system and walked from its
        // root. Any other entry is walked as a directory, and index skips it if it is not one.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.endsWith(".jar")) {
                // The file system is closed as soon as its classes are indexed, so each class is
                // read in full inside this block.
                try (FileSystem jar = FileSystems.newFileSystem(Paths.get(entry), (ClassLoader) null)) {
                    index(indexer, jar.getPath("/"));
                }
            } else {
                index(indexer, Paths.get(entry));
            }
        }
        // Arc resolves JDK types such as java.util.OptionalLong through the same index
        index(indexer, FileSystems.getFileSystem(URI.create("jrt:/")).getPath("/modules/java.base"));

        // Unused-bean removal is off, so every class that passes the exclude filter gets a bean
        // generated even if nothing injects it. For example,
        // io.quarkus.vertx.runtime.VertxProducer is listed and kept, while an unlisted class from
        // the same jar is dropped unless its 0x2000 flag bit is set.
        BeanProcessor.builder()
                .setBeanArchiveIndex(indexer.complete())
                .setRemoveUnusedBeans(false)
                .addExcludeType(c -> !BEANS.contains(c.name().toString()) && (c.flags() & 0x2000) == 0)
                .addBeanRegistrar(context -> {
                    // Each registration ties a bean type to the supplierMap key under which its
                    // runtime instance is looked up.
                    synthetic(context, JacksonConfigSupport.class, "proxykey58", null);
                    synthetic(context, TenantConfigBean.class, "proxykey48", null);
                    synthetic(context, Vertx.class, "proxykey84", null);
                    // Both EventLoopGroup beans have the same type, so only these qualifiers tell
                    // them apart when injected.
                    synthetic(context, EventLoopGroup.class, "proxykey35", MainEventLoopGroup.class);
                    synthetic(context, EventLoopGroup.class, "proxykey36", BossEventLoopGroup.class);
                    synthetic(context, InfinispanClientRuntimeConfig.class, "InfinispanClientRuntimeConfig", null);
                })
                .setOutput(resource -> write(output, resource))
                .build()
                .process();
    }

    /** A singleton whose instance is the value of the supplier stored in ArcRecorder.supplierMap under key. */
    private static void synthetic(BeanRegistrar.RegistrationContext context, Class<?> type, String key,
            Class<? extends Annotation> qualifier) {
        // A non-null qualifier is added before the types and scope are set. With a null qualifier
        // the bean gets no extra qualifier.
        BeanConfigurator<Object> bean = context.configure(type);
        if (qualifier != null) {
            bean.addQualifier(qualifier);
        }
        // The creator is generated bytecode equivalent to returning
        // ArcRecorder.supplierMap.get(key).get(). A key missing from the map makes Map.get return
        // null, and the creator then fails with a NullPointerException when the singleton is first
        // created.
        bean.types(type).scope(Singleton.class).creator(method -> {
            ResultHandle suppliers = method.readStaticField(
                    FieldDescriptor.of(ArcRecorder.class, "supplierMap", Map.class));
            ResultHandle supplier = method.invokeInterfaceMethod(
                    MethodDescriptor.ofMethod(Map.class, "get", Object.class, Object.class), suppliers, method.load(key));
            method.returnValue(method.invokeInterfaceMethod(
                    MethodDescriptor.ofMethod(Supplier.class, "get", Object.class), supplier));
        }).done();
    }

    /**
     * A root that is not a directory contributes nothing and raises no error.
     */
    private static void index(Indexer indexer, Path root) throws IOException {
        if (!Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> files = Files.walk(root)) {
            // module-info, package-info and the META-INF/versions copies are left out
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")
                    && !f.getFileName().toString().contains("-") && !f.toString().contains("META-INF"))::iterator) {
                // Each stream is closed right after its class is indexed, so the walk holds at
                // most one class file open.
                try (InputStream in = Files.newInputStream(file)) {
                    indexer.index(in);
                }
            }
        }
    }

    /**
     * Service-provider resources go to META-INF/services under the resource name. Every other
     * resource is written as a class file with .class appended, so a name such as a/b/C is written
     * to output/a/b/C.class.
     */
    private static void write(Path output, ResourceOutput.Resource resource) throws IOException {
        Path file = resource.getType() == ResourceOutput.Resource.Type.SERVICE_PROVIDER
                ? output.resolve("META-INF/services/" + resource.getName())
                : output.resolve(resource.getName() + ".class");
        // Files.write does not create missing directories, so they are created first. An existing
        // file is truncated and overwritten.
        Files.createDirectories(file.getParent());
        Files.write(file, resource.getData());
    }
}
