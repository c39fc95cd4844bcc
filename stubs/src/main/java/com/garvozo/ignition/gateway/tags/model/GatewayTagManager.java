// Stand-in for the host platform: the gateway's tags, by provider. A tag has a configuration (a
// property set) and a current value; reading a property path gives the configured property.
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GatewayTagManager {

    /**
     * The tag configuration side: the actor factories of modules.
     */
    public static final class TagConfigManager {

        private final List<TagActorFactory> actorFactories = new CopyOnWriteArrayList<>();

        public void registerActorFactory(TagActorFactory factory) {
            actorFactories.add(factory);
        }

        public List<TagActorFactory> getActorFactories() {
            return actorFactories;
        }
    }

    /**
     * A tag: its configuration and its current value.
     */
    public static final class Tag {

        private final TagPath path;
        private final PropertySet config;
        private volatile QualifiedValue value;

        Tag(TagPath path, PropertySet config, QualifiedValue value) {
            this.path = path;
            this.config = config;
            this.value = value;
        }

        public TagPath getPath() {
            return path;
        }

        public PropertySet getConfig() {
            return config;
        }

        public QualifiedValue getValue() {
            return value;
        }

        void setValue(QualifiedValue value) {
            this.value = value;
        }
    }

    private final TagConfigManager configManager = new TagConfigManager();
    private final Map<String, TagProvider> providers = new ConcurrentHashMap<>();
    private final Map<String, Tag> tags = new ConcurrentHashMap<>();

    private static String key(TagPath path) {
        return ("[" + path.getSource() + "]" + path.toStringPartial()).toLowerCase(Locale.ROOT);
    }

    public TagConfigManager getConfigManager() {
        return configManager;
    }

    public void addTagProvider(TagProvider provider) {
        providers.put(provider.getName().toLowerCase(Locale.ROOT), provider);
    }

    /**
     * The provider of that name, or null.
     */
    public TagProvider getTagProvider(String name) {
        return name == null ? null : providers.get(name.toLowerCase(Locale.ROOT));
    }

    public Tag addTag(TagPath path, PropertySet config, Object initialValue) {
        Tag tag = new Tag(path, config, new BasicQualifiedValue(initialValue));
        tags.put(key(path), tag);
        return tag;
    }

    public Tag getTag(TagPath path) {
        return tags.get(key(path));
    }

    public void writeValue(TagPath path, Object value) {
        Tag tag = getTag(path);
        if (tag == null) {
            throw new IllegalArgumentException("No tag " + path);
        }
        tag.setValue(new BasicQualifiedValue(value));
    }

    /**
     * The values in the order of the paths; an unknown tag reads as Bad_NotFound.
     */
    public CompletableFuture<List<QualifiedValue>> readAsync(List<? extends TagPath> paths, SecurityContext context) {
        List<QualifiedValue> values = new ArrayList<>();
        for (TagPath path : paths) {
            if (path instanceof PropertyAlteredTagPath propertyPath) {
                Tag tag = getTag(propertyPath.getTagPath());
                values.add(tag == null ? new BasicQualifiedValue(null, QualityCode.Bad_NotFound)
                    : new BasicQualifiedValue(tag.getConfig().get((Property<?>) propertyPath.getProperty())));
            } else {
                Tag tag = getTag(path);
                values.add(tag == null ? new BasicQualifiedValue(null, QualityCode.Bad_NotFound) : tag.getValue());
            }
        }
        return CompletableFuture.completedFuture(values);
    }
}
