// Stand-in for the host platform: a type that resources of one resource type can be made of.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class AbstractExtensionPoint<S> {

    private final String typeId;

    /**
     * The name and description keys name the type in a user interface, which this host does not have.
     */
    protected AbstractExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
    }

    public String typeId() {
        return typeId;
    }

    public abstract ResourceType resourceType();

    /**
     * The settings class, when the type does not name it through its default settings.
     */
    public Optional<Class<S>> settingsType() {
        return Optional.empty();
    }

    public Optional<S> defaultSettings() {
        return Optional.empty();
    }

    /**
     * Adds to errors what is wrong with the settings; nothing by default.
     */
    public void validate(S settings, ValidationErrors.Builder errors) {
    }

    /**
     * The config's settings when they are of this type's settings class.
     */
    public Optional<S> getSettings(ExtensionPointConfig<?, ?> config) {
        return this.<S>getSettings((Record) config).filter(settings -> settingsClass().map(type -> type.isInstance(settings)).orElse(true));
    }

    /**
     * The config's settings, read as the caller's type.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getSettings(Record config) {
        return Optional.ofNullable((T) ((ExtensionPointConfig<?, ?>) config).settings());
    }

    /**
     * The settings class: settingsType, or else the class of the default settings.
     */
    @SuppressWarnings("unchecked")
    Optional<Class<S>> settingsClass() {
        return settingsType().or(() -> defaultSettings().map(settings -> (Class<S>) settings.getClass()));
    }

    /**
     * Declares a settings field that names another resource, so a rename of that resource can be
     * carried into the settings. This host renames no resources.
     */
    protected void addReferenceProperty(String name, Consumer<ReferenceProperty<S>> configure) {
        configure.accept(new ReferenceProperty<>());
    }

    public static final class ReferenceProperty<S> {

        public ReferenceProperty<S> targetType(ResourceType resourceType) {
            return this;
        }

        public ReferenceProperty<S> value(Function<S, String> value) {
            return this;
        }

        public ReferenceProperty<S> caseSensitive(boolean caseSensitive) {
            return this;
        }

        public ReferenceProperty<S> onUpdate(BiFunction<S, String, S> onUpdate) {
            return this;
        }
    }
}
