/*
 * Builds the SmallRyeConfig, installs it as the config both Quarkus and the MicroProfile resolver
 * return, and fills the twelve static root fields by reflection. Reader walks each root class and
 * its superclasses field by field. It derives each key from the prefix plus the field's ConfigItem
 * name and recurses into config groups. It expands maps and optional groups from the property
 * names present, and converts leaf values with SmallRye converters. Until readConfig has run,
 * every root field is null.
 */
package io.quarkus.runtime.generated;

import io.quarkus.infinispan.client.runtime.InfinispanClientRuntimeConfig;
import io.quarkus.oidc.runtime.OidcConfig;
import io.quarkus.runtime.LiveReloadConfig;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.runtime.TlsConfig;
import io.quarkus.runtime.annotations.ConfigGroup;
import io.quarkus.runtime.annotations.ConfigItem;
import io.quarkus.runtime.configuration.ConfigUtils;
import io.quarkus.runtime.configuration.HyphenateEnumConverter;
import io.quarkus.runtime.configuration.QuarkusConfigFactory;
import io.quarkus.runtime.logging.LogBuildTimeConfig;
import io.quarkus.runtime.logging.LogConfig;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.smallrye.openapi.runtime.OpenApiRuntimeConfig;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.quarkus.vertx.http.runtime.HttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.HttpConfiguration;
import io.quarkus.vertx.http.runtime.HttpHostConfigSource;
import io.smallrye.config.Converters;
import io.smallrye.config.SmallRyeConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;

import org.eclipse.microprofile.config.spi.ConfigProviderResolver;
import org.eclipse.microprofile.config.spi.Converter;

/**
 * The config roots that the startup tasks read, filled by {@link #readConfig()} from application.properties,
 * system properties and the environment under the names their annotations give.
 */
public class Config {

    public static VertxConfiguration VertxConfiguration;
    public static HttpConfiguration HttpConfiguration_2;
    public static HttpBuildTimeConfig HttpBuildTimeConfig;
    public static OidcConfig OidcConfig;
    public static TlsConfig TlsConfig;
    public static LiveReloadConfig LiveReloadConfig;
    public static ShutdownConfig ShutdownConfig;
    public static ThreadPoolConfig ThreadPoolConfig;
    public static OpenApiRuntimeConfig OpenApiRuntimeConfig;
    public static LogConfig LogConfig;
    public static LogBuildTimeConfig LogBuildTimeConfig;
    public static InfinispanClientRuntimeConfig InfinispanClientRuntimeConfig;

    /**
     * Builds the config, makes it the one ConfigProvider.getConfig() returns and fills every root from it.
     */
    public static void readConfig() {
        SmallRyeConfig config = ConfigUtils.configBuilder(true, true)
                .withSources(new HttpHostConfigSource(0)).build();
        // The same config instance goes to QuarkusConfigFactory and to the resolver, so code that
        // looks up config and code that has it injected see the same values.
        QuarkusConfigFactory.setConfig(config);
        ConfigProviderResolver resolver = ConfigProviderResolver.instance();
        // Releasing whatever config is current before registering the new one lets readConfig run
        // more than once in a JVM, for example once per test class, with the new config replacing
        // the old one.
        try {
            resolver.releaseConfig(resolver.getConfig());
        } catch (IllegalStateException ignored) {
            // no config was registered yet
        }
        resolver.registerConfig(config, Thread.currentThread().getContextClassLoader());
        // The property names are copied once into a set. Maps and optional groups are expanded
        // only from names present at this moment.
        Set<String> names = new HashSet<>();
        config.getPropertyNames().forEach(names::add);
        Reader reader = new Reader(config, names);
        VertxConfiguration = reader.root(VertxConfiguration.class, "quarkus.vertx");
        // HttpConfiguration_2 and HttpBuildTimeConfig read the same prefix, as do LogConfig and
        // LogBuildTimeConfig below. Each root fills only the fields its own class declares.
        HttpConfiguration_2 = reader.root(HttpConfiguration.class, "quarkus.http");
        HttpBuildTimeConfig = reader.root(HttpBuildTimeConfig.class, "quarkus.http");
        OidcConfig = reader.root(OidcConfig.class, "quarkus.oidc");
        TlsConfig = reader.root(TlsConfig.class, "quarkus.tls");
        LiveReloadConfig = reader.root(LiveReloadConfig.class, "quarkus.live-reload");
        ShutdownConfig = reader.root(ShutdownConfig.class, "quarkus.shutdown");
        ThreadPoolConfig = reader.root(ThreadPoolConfig.class, "quarkus.thread-pool");
        OpenApiRuntimeConfig = reader.root(OpenApiRuntimeConfig.class, "quarkus.smallrye-openapi");
        LogConfig = reader.root(LogConfig.class, "quarkus.log");
        LogBuildTimeConfig = reader.root(LogBuildTimeConfig.class, "quarkus.log");
        InfinispanClientRuntimeConfig = reader.root(InfinispanClientRuntimeConfig.class, "quarkus.infinispan-client");
    }

    /**
     * Turns a field name into its config name: bindAddress is bind-address, requestDNSTimeout is request-dns-timeout.
     */
    static String hyphenate(String name) {
        // Digits count like lowercase letters, so http2Enabled splits before E and becomes
        // http2-enabled. A name with no capitals, such as port, comes back unchanged.
        return String.join("-", name.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")).toLowerCase();
    }

    /**
     * Holds the built config and the property-name snapshot and creates config objects
     * reflectively. Every group class therefore needs a no-argument constructor, which may be
     * private.
     */
    static final class Reader {

        private final SmallRyeConfig config;
        private final Set<String> names;

        Reader(SmallRyeConfig config, Set<String> names) {
            this.config = config;
            this.names = names;
        }

        <T> T root(Class<T> type, String prefix) {
            // Reflection failures are rethrown unchecked with the prefix and type named. A root
            // that cannot be built stops readConfig there, and later roots stay null.
            try {
                return type.cast(group(type, prefix));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read " + prefix + " into " + type.getName(), e);
            }
        }

        private Object group(Class<?> type, String prefix) throws ReflectiveOperationException {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object group = constructor.newInstance();
            // The walk goes up to, but not including, Object, so inherited fields are filled in
            // the same instance.
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Static and compiler-generated fields are not config items.
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                        continue;
                    }
                    ConfigItem item = field.getAnnotation(ConfigItem.class);
                    String name = configName(field);
                    boolean parent = name.equals(ConfigItem.PARENT);
                    String key = parent ? prefix : prefix + "." + name;
                    // A field without ConfigItem gets its hyphenated name and no default. For a
                    // <<parent>> field, the key stays the group's own prefix and the group class
                    // is passed on, so a map at that key can skip the group's own item names.
                    Object value = value(field.getGenericType(), key, item == null ? ConfigItem.NO_DEFAULT
                            : item.defaultValue(), parent ? type : null);
                    // A null value leaves the field as the constructor set it, for example at its
                    // Java default of 0 or null.
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(group, value);
                    }
                }
            }
            return group;
        }

        /** The name a field adds to its group's prefix, or <<parent>>. */
        private static String configName(Field field) {
            // Three cases: no annotation or HYPHENATED_ELEMENT_NAME gives the hyphenated field
            // name, and ELEMENT_NAME gives the field name unchanged. Any other value, including
            // PARENT, is returned as written.
            ConfigItem item = field.getAnnotation(ConfigItem.class);
            String name = item == null ? ConfigItem.HYPHENATED_ELEMENT_NAME : item.name();
            if (name.equals(ConfigItem.HYPHENATED_ELEMENT_NAME)) {
                return hyphenate(field.getName());
            }
            return name.equals(ConfigItem.ELEMENT_NAME) ? field.getName() : name;
        }

        /**
         * Reads the value of one field; a map that stands under its parent's name leaves out the names of
         * the parent's own items.
         */
        private Object value(Type type, String key, String defaultValue, Class<?> parent)
                throws ReflectiveOperationException {
            Class<?> raw = raw(type);
            // A group is read with the field's full key as its new prefix. For example, a group
            // field named ssl under quarkus.http reads its items under quarkus.http.ssl.
            if (raw.isAnnotationPresent(ConfigGroup.class)) {
                return group(raw, key);
            }
            // Map keys come from the property names. For key quarkus.http.auth.permission with the
            // names ...permission.secured.paths and ...permission.secured.policy, segments gives
            // {secured}. The value type is then read once, under
            // quarkus.http.auth.permission.secured.
            if (raw == Map.class) {
                Map<String, Object> map = new HashMap<>();
                Set<String> own = parent == null ? Set.of() : ownNames(parent);
                for (String segment : segments(key)) {
                    // Quotes are stripped from the map key but kept in the lookup key. A segment
                    // "a.b" becomes the map key a.b, and its value is read under key."a.b".
                    String k = segment.replace("\"", "");
                    if (!own.contains(k)) {
                        map.put(k, value(parameter(type, 1), key + "." + segment, ConfigItem.NO_DEFAULT, null));
                    }
                }
                return map;
            }
            // An optional group is present only when at least one property name lies below its
            // key. Otherwise Optional.empty() is stored and the group is never built.
            if (raw == Optional.class && raw(parameter(type, 0)).isAnnotationPresent(ConfigGroup.class)) {
                return segments(key).isEmpty() ? Optional.empty()
                        : Optional.of(group(raw(parameter(type, 0)), key));
            }
            // An absent property falls back to the ConfigItem default, or to the empty string when
            // there is none, so every conversion sees a non-null string.
            String value = config.getRawValue(key);
            if (value == null) {
                value = defaultValue.equals(ConfigItem.NO_DEFAULT) ? "" : defaultValue;
            }
            // A failure to convert an empty value yields null, which leaves the field untouched. A
            // non-empty value that fails is reported with both the key and the value.
            try {
                return converter(type).convert(value);
            } catch (IllegalArgumentException e) {
                if (value.isEmpty()) {
                    return null;
                }
                throw new IllegalArgumentException("Invalid value for " + key + ": " + value, e);
            }
        }

        /** The distinct next name segments below key, a quoted segment kept whole. */
        private Set<String> segments(String key) {
            Set<String> segments = new HashSet<>();
            for (String name : names) {
                if (name.startsWith(key + ".")) {
                    String rest = name.substring(key.length() + 1);
                    // A quoted segment runs through its closing quote, and any other segment runs
                    // to the next dot. An end of 0 or less means no dot was found, so the whole
                    // rest is one segment. Example: key a and name a."x.y".z give rest "x.y".z;
                    // the closing quote is at 4, so end is 5 and the segment is "x.y".
                    int end = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf('.');
                    segments.add(end <= 0 ? rest : rest.substring(0, end));
                }
            }
            return segments;
        }

        /**
         * Collects the first name segment of each field of type and its superclasses, descending
         * into <<parent>> groups. An item named cors.origins contributes cors. These names are
         * never taken as keys by a map stored under the same prefix.
         */
        private static Set<String> ownNames(Class<?> type) {
            Set<String> own = new HashSet<>();
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    String name = configName(field);
                    if (!name.equals(ConfigItem.PARENT)) {
                        own.add(name.split("\\.")[0]);
                    } else if (raw(field.getGenericType()).isAnnotationPresent(ConfigGroup.class)) {
                        own.addAll(ownNames(field.getType()));
                    }
                }
            }
            return own;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private Converter<?> converter(Type type) {
            Class<?> raw = raw(type);
            if (raw.isEnum()) {
                return new HyphenateEnumConverter(raw);
            } else if (raw == Optional.class) {
                return Converters.newOptionalConverter(converter(parameter(type, 0)));
            } else if (raw == OptionalInt.class) {
                return Converters.newOptionalIntConverter(config.getConverter(Integer.class));
            } else if (raw == OptionalLong.class) {
                return Converters.newOptionalLongConverter(config.getConverter(Long.class));
            } else if (raw == OptionalDouble.class) {
                return Converters.newOptionalDoubleConverter(config.getConverter(Double.class));
            } else if (raw == List.class) {
                return Converters.newCollectionConverter(converter(parameter(type, 0)), ArrayList::new);
            } else if (raw == Set.class) {
                return Converters.newCollectionConverter(converter(parameter(type, 0)), HashSet::new);
            }
            return config.getConverter(raw);
        }

        private static Class<?> raw(Type type) {
            // A type that is neither a Class nor a ParameterizedType, such as a wildcard, fails
            // this cast with ClassCastException.
            return (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        }

        private static Type parameter(Type type, int index) {
            // Valid only for a ParameterizedType. Called on a raw Map, Optional, List or Set, it
            // throws ClassCastException.
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
    }
}
