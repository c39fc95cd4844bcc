package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.Optional;

/**
 * EmptyCollectionContext is a singleton class that provides a default, unmodifiable context
 * for use when no explicit context is provided. It ensures that a non-null context is always available.
 */
public final class EmptyCollectionContext implements CollectionContext {
    /**
     * This is the only instance, because the constructor is private.
     */
    static final EmptyCollectionContext INSTANCE = new EmptyCollectionContext();

    private EmptyCollectionContext() {}

    @Override
    public boolean hasProperty(Property<?> setting) {
        return false;
    }

    @Override
    public <T> Optional<T> getValue(Property<T> setting) {
        return Optional.empty();
    }

    @Override
    public PropertySet getProperties() {
        return PropertySet.EMPTY;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public String toString() {
        return "EmptyCollectionContext";
    }

    @Override
    public boolean equals(Object obj) {
        // Every instance is treated as equal. That is consistent with there being only one, and
        // hashCode matches.
        return obj instanceof EmptyCollectionContext;
    }

    @Override
    public int hashCode() {
        return EmptyCollectionContext.class.hashCode();
    }
}
