// Stand-in for the host platform: follows the one resource of a singleton resource type and hands
// each new config to a callback.
package com.garvozo.ignition.gateway.config;

import java.util.List;
import java.util.function.Consumer;

public final class SingletonResourceHandler<C> {

    private final ResourceTypeMeta<C> meta;
    private final ConfigurationManager configurationManager;
    private final Consumer<C> onChange;
    private final ConfigurationManager.ResourceListener listener;

    private SingletonResourceHandler(Builder<C> builder) {
        this.meta = builder.meta;
        this.configurationManager = builder.configurationManager;
        this.onChange = builder.onChange;
        this.listener = (name, resource) -> this.onChange.accept(getResource());
    }

    public static <C> Builder<C> newBuilder(ResourceTypeMeta<C> meta) {
        return new Builder<>(meta);
    }

    public void startup() {
        configurationManager.addResourceListener(meta.getResourceType(), listener);
    }

    public void shutdown() {
        configurationManager.removeResourceListener(meta.getResourceType(), listener);
    }

    /**
     * The saved config, or the type's default before one is saved.
     */
    @SuppressWarnings("unchecked")
    public C getResource() {
        List<DecodedResource<?>> saved = configurationManager.getResources(meta.getResourceType());
        return saved.isEmpty() ? meta.getDefaultConfig().orElseThrow() : (C) saved.get(0).config();
    }

    public static final class Builder<C> {

        private final ResourceTypeMeta<C> meta;
        private ConfigurationManager configurationManager;
        private Consumer<C> onChange = config -> { };

        private Builder(ResourceTypeMeta<C> meta) {
            this.meta = meta;
        }

        public Builder<C> configurationManager(ConfigurationManager configurationManager) {
            this.configurationManager = configurationManager;
            return this;
        }

        public Builder<C> onChange(Consumer<C> onChange) {
            this.onChange = onChange;
            return this;
        }

        public SingletonResourceHandler<C> build() {
            return new SingletonResourceHandler<>(this);
        }
    }
}
