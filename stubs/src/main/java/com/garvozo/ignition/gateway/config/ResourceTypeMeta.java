// Stand-in for the host platform: what the host knows of a resource type, chiefly how to decode a
// resource's JSON config. An extension point resource is {"profile": {"type": ...}, "settings": {...}},
// its settings decoded into the settings class of the type it names and checked by that type.
// What a config leaves out of a Kotlin class takes the default of its constructor.
// A type whose meta has a route delegate has list and status routes (see the launcher's web
// server); the status of a resource is the health checks that the status delegate names.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KFunction;
import kotlin.reflect.KParameter;
import kotlin.reflect.full.KClasses;
import kotlin.reflect.jvm.ReflectJvmMapping;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ResourceTypeMeta<C> {

    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new KotlinDefaults()).create();

    private final ResourceType resourceType;
    private final Function<JsonObject, C> decoder;
    private final Supplier<C> defaultConfig;
    private final Map<String, String> instanceHealthChecks = new LinkedHashMap<>();
    private boolean routed;

    private ResourceTypeMeta(ResourceType resourceType, Function<JsonObject, C> decoder, Supplier<C> defaultConfig) {
        this.resourceType = resourceType;
        this.decoder = decoder;
        this.defaultConfig = defaultConfig;
    }

    /**
     * A resource type of which there is one resource, its config a plain JSON object of the class.
     */
    public static <C> ResourceTypeMeta<C> singleton(ResourceType resourceType, Class<C> configClass, Supplier<C> defaultConfig) {
        return new ResourceTypeMeta<>(resourceType, json -> GSON.fromJson(json, configClass), defaultConfig);
    }

    public static <P extends ExtensionPointProfileConfig> ExtensionPointBuilder<P> newExtensionPointBuilder(Class<P> profileClass) {
        return new ExtensionPointBuilder<>(profileClass);
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * Decodes a resource's config; throws IllegalArgumentException when it cannot be read or fails
     * its type's validation.
     */
    public C decode(String json) {
        try {
            return decoder.apply(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException e) {
            throw e instanceof IllegalArgumentException ? e : new IllegalArgumentException("Invalid config: " + e.getMessage(), e);
        }
    }

    /**
     * The config a singleton resource has before one is saved.
     */
    public Optional<C> getDefaultConfig() {
        return Optional.ofNullable(defaultConfig).map(Supplier::get);
    }

    /**
     * True when the type's resources are listed by REST routes.
     */
    public boolean hasRoutes() {
        return routed;
    }

    /**
     * The health checks of a resource, by name, with the key each has for it.
     */
    public Map<String, String> getInstanceHealthChecks(String resourceName) {
        Map<String, String> keys = new LinkedHashMap<>();
        instanceHealthChecks.forEach((name, pattern) -> keys.put(name, pattern.formatted(resourceName)));
        return keys;
    }

    public static final class ExtensionPointBuilder<P extends ExtensionPointProfileConfig> {

        private final Class<P> profileClass;
        private ResourceType resourceType;
        private ExtensionPointCollection<?> collection;
        private boolean routed;
        private final StatusDelegateBuilder status = new StatusDelegateBuilder();

        private ExtensionPointBuilder(Class<P> profileClass) {
            this.profileClass = profileClass;
        }

        public ExtensionPointBuilder<P> resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public ExtensionPointBuilder<P> categoryNameKey(String key) {
            return this;
        }

        public ExtensionPointBuilder<P> extensionPointCollection(ExtensionPointCollection<?> collection) {
            this.collection = collection;
            return this;
        }

        public ExtensionPointBuilder<P> buildRouteDelegate(Consumer<RouteDelegateBuilder> routes) {
            routes.accept(new RouteDelegateBuilder());
            routed = true;
            return this;
        }

        public ExtensionPointBuilder<P> buildStatusDelegate(Consumer<StatusDelegateBuilder> status) {
            status.accept(this.status);
            return this;
        }

        public ResourceTypeMeta<ExtensionPointConfig<P, ?>> build() {
            ExtensionPointCollection<?> types = collection;
            ResourceTypeMeta<ExtensionPointConfig<P, ?>> meta = new ResourceTypeMeta<>(resourceType, json -> {
                P profile = GSON.fromJson(json.get("profile"), profileClass);
                if (profile == null || profile.type() == null) {
                    throw new IllegalArgumentException("The config names no type");
                }
                AbstractExtensionPoint<?> type = types.getType(profile.type())
                    .orElseThrow(() -> new IllegalArgumentException("Unknown type: " + profile.type()));
                return new ExtensionPointConfig<>(profile, decodeSettings(type, json.get("settings")));
            }, null);
            meta.routed = routed;
            meta.instanceHealthChecks.putAll(status.healthChecks);
            return meta;
        }

        private static <S> S decodeSettings(AbstractExtensionPoint<S> type, JsonElement json) {
            Optional<Class<S>> settingsClass = type.settingsClass();
            S settings = json == null || json.isJsonNull() || settingsClass.isEmpty()
                ? type.defaultSettings().orElse(null)
                : GSON.fromJson(json, settingsClass.get());
            ValidationErrors.Builder errors = new ValidationErrors.Builder();
            type.validate(settings, errors);
            if (!errors.build().getErrors().isEmpty()) {
                throw new IllegalArgumentException(String.join("; ", errors.build().getErrors()));
            }
            return settings;
        }
    }

    /**
     * Reads a Kotlin class through its primary constructor, so that a value the JSON leaves out
     * takes the constructor's default.
     */
    private static final class KotlinDefaults implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            KFunction<?> constructor = !raw.isAnnotationPresent(kotlin.Metadata.class) || raw.isEnum() ? null
                : KClasses.getPrimaryConstructor(JvmClassMappingKt.getKotlinClass(raw));
            if (constructor == null) {
                return null;
            }
            TypeAdapter<T> plain = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    plain.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    Map<KParameter, Object> arguments = new HashMap<>();
                    for (KParameter parameter : constructor.getParameters()) {
                        if (json.has(parameter.getName()) || !parameter.isOptional()) {
                            arguments.put(parameter, gson.fromJson(json.get(parameter.getName()),
                                ReflectJvmMapping.getJavaType(parameter.getType())));
                        }
                    }
                    return (T) constructor.callBy(arguments);
                }
            };
        }
    }

    /**
     * The REST routes of the resource type: its resources are listed, with their status.
     */
    public static final class RouteDelegateBuilder {

        public RouteDelegateBuilder profileSchema(Class<?> profileClass) {
            return this;
        }

        public RouteDelegateBuilder openApiGroupName(String name) {
            return this;
        }

        public RouteDelegateBuilder openApiTagName(String name) {
            return this;
        }
    }

    /**
     * The status of each resource: its metrics and health checks, by key ("%s" for the resource's
     * name); this host reports the health checks.
     */
    public static final class StatusDelegateBuilder {

        private final Map<String, String> healthChecks = new LinkedHashMap<>();

        public StatusDelegateBuilder instanceMetric(String name, String metricKey) {
            return this;
        }

        public StatusDelegateBuilder instanceHealthCheck(String name, String healthCheckKey) {
            healthChecks.put(name, healthCheckKey);
            return this;
        }
    }
}
