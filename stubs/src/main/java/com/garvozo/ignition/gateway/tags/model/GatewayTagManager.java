// Stand-in for the host platform: the gateway's tags. A tag has a configuration (a property set)
// and a current value; each actor factory that applies to a tag's configuration gives it an actor,
// and every new value passes through the tag's actors. Reading a property path gives the
// configured property. Tag groups run their registered tasks at their rate.
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.groups.GroupTask;
import com.garvozo.ignition.gateway.tags.evaluation.groups.GroupTaskHandle;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroup;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupListener;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManager;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GatewayTagManager {

    /**
     * The tag configuration side: the actor factories of modules.
     */
    public final class TagConfigManager {

        private final List<TagActorFactory> actorFactories = new CopyOnWriteArrayList<>();

        public void registerActorFactory(TagActorFactory factory) {
            actorFactories.add(factory);
            if (started != null) {
                factory.startup(started);
                tags.values().forEach(tag -> tag.attach(factory));
            }
        }
    }

    /**
     * A tag provider of this gateway and its tag groups.
     */
    private final class Provider implements TagProvider, ProviderContext, TagGroupManager {

        private final String name;

        Provider(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public GatewayContext getGatewayContext() {
            // In this stub this is null until startup and again after shutdown, unlike the host,
            // where a provider's context always gives its gateway context.
            return started;
        }

        @Override
        public TagGroupManager getTagGroupManager() {
            return this;
        }

        @Override
        public TagGroup addListener(String groupName, TagGroupListener listener) {
            // The listener is never kept in this stub, so no group change reaches it, unlike the
            // host's manager, which tells each added listener of its group's changes.
            return tagGroups.get(groupName.toLowerCase(Locale.ROOT));
        }

        @Override
        public void removeListener(String groupName, TagGroupListener listener) {
        }

        @Override
        public GroupTaskHandle registerTask(String groupName, GroupTask task) {
            TagGroup group = tagGroups.get(groupName.toLowerCase(Locale.ROOT));
            if (group == null) {
                return () -> { };
            }
            ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(task::scheduleTaskEvaluation,
                group.getRate(), group.getRate(), TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        }
    }

    /**
     * A tag: its path, configuration, current value and actors.
     */
    public final class Tag implements NodeContext {

        private volatile TagPath path;
        private volatile PropertySet config;
        private volatile QualifiedValue value;
        private final Map<TagActorFactory, TagActor> actors = new ConcurrentHashMap<>();

        Tag(TagPath path, PropertySet config, QualifiedValue value) {
            this.path = path;
            this.config = config;
            this.value = value;
        }

        @Override
        public TagPath getPath() {
            return path;
        }

        @Override
        public ProviderContext getProviderContext() {
            return providers.computeIfAbsent(path.getSource().toLowerCase(Locale.ROOT), key -> new Provider(path.getSource()));
        }

        public PropertySet getConfig() {
            return config;
        }

        public QualifiedValue getValue() {
            return value;
        }

        void attach(TagActorFactory factory) {
            if (factory.isApplicable(config)) {
                TagActor actor = factory.create(this, config);
                actor.initialize(this, new BoundPropertySet(config));
                actors.put(factory, actor);
            }
        }

        void detach(ShutdownReason reason) {
            actors.values().forEach(actor -> actor.destroy(this, reason));
            actors.clear();
        }

        synchronized void update(QualifiedValue newValue) {
            QualifiedValue processed = newValue;
            for (TagActor actor : actors.values()) {
                processed = actor.processValue(processed);
            }
            value = processed;
        }

        /**
         * Hands the changed configuration to each actor; one that cannot take it is made anew.
         */
        void reconfigure(PropertySet previous) {
            for (TagActorFactory factory : configManager.actorFactories) {
                TagActor actor = actors.get(factory);
                if (actor != null && !actor.attemptConfiguration(this, new VersionedPropertySet(config, previous))) {
                    actors.remove(factory).destroy(this, ShutdownReason.Normal);
                    actor = null;
                }
                if (actor == null) {
                    attach(factory);
                }
            }
        }
    }

    private final TagConfigManager configManager = new TagConfigManager();
    private final Map<String, Provider> providers = new ConcurrentHashMap<>();
    private final Map<String, TagGroup> tagGroups = new ConcurrentHashMap<>();
    private final Map<String, Tag> tags = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tag-groups");
        thread.setDaemon(true);
        return thread;
    });
    private volatile GatewayContext started;

    private static String key(TagPath path) {
        return ("[" + path.getSource() + "]" + path.toStringPartial()).toLowerCase(Locale.ROOT);
    }

    public TagConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * The provider of that name, or null.
     */
    public TagProvider getTagProvider(String name) {
        return name == null ? null : providers.get(name.toLowerCase(Locale.ROOT));
    }

    public void addTagGroup(String name, int rateMs) {
        tagGroups.put(name.toLowerCase(Locale.ROOT), new TagGroup(name, rateMs, new BasicPropertySet()));
    }

    /**
     * Adds a tag; once the tag system has started, its actors are made at once.
     */
    public Tag addTag(TagPath path, PropertySet config, Object initialValue) {
        BasicPropertySet withPath = new BasicPropertySet(config);
        withPath.set(WellKnownTagProps.Path, path.toStringPartial());
        Tag tag = new Tag(path, withPath, new BasicQualifiedValue(initialValue));
        tag.getProviderContext();
        tags.put(key(path), tag);
        if (started != null) {
            configManager.actorFactories.forEach(tag::attach);
        }
        return tag;
    }

    public Tag getTag(TagPath path) {
        return tags.get(key(path));
    }

    /**
     * Starts the actor factories and gives every tag its actors.
     */
    public void startup(GatewayContext context) {
        started = context;
        for (TagActorFactory factory : configManager.actorFactories) {
            factory.startup(context);
            tags.values().forEach(tag -> tag.attach(factory));
        }
    }

    public void shutdown() {
        tags.values().forEach(tag -> tag.detach(ShutdownReason.Normal));
        configManager.actorFactories.forEach(TagActorFactory::shutdown);
        scheduler.shutdownNow();
        started = null;
    }

    /**
     * Writes a value to a tag, coerced to the tag's data type (a list to an array of its element
     * type); the value passes through the tag's actors.
     */
    public QualityCode writeValue(TagPath path, Object value) {
        Tag tag = getTag(path);
        if (tag == null) {
            return QualityCode.Bad_NotFound;
        }
        DataType type = tag.getConfig().get(WellKnownTagProps.DataType);
        Object coerced = value;
        if (type != null && type.isArray() && value instanceof List<?> list) {
            Class<?> element = type.getComponentDataType().getJavaType();
            coerced = Array.newInstance(element, list.size());
            for (int i = 0; i < list.size(); i++) {
                Array.set(coerced, i, TypeUtilities.coerce(list.get(i), element));
            }
        } else if (type != null && !type.isArray() && value != null) {
            coerced = TypeUtilities.coerce(value, type.getJavaType());
        }
        tag.update(new BasicQualifiedValue(coerced));
        return QualityCode.Good;
    }

    /**
     * Moves a tag to another path; its actors take the new path as a changed configuration.
     */
    public void renameTag(TagPath from, TagPath to) {
        Tag tag = tags.remove(key(from));
        if (tag == null) {
            throw new IllegalArgumentException("No tag " + from);
        }
        PropertySet previous = tag.config;
        BasicPropertySet moved = new BasicPropertySet(previous);
        moved.set(WellKnownTagProps.Path, to.toStringPartial());
        tag.path = to;
        tag.config = moved;
        tags.put(key(to), tag);
        tag.reconfigure(previous);
    }

    public void deleteTag(TagPath path) {
        Tag tag = tags.remove(key(path));
        if (tag != null) {
            tag.detach(ShutdownReason.Deleted);
        }
    }

    /**
     * What the tag's actors report of themselves, as the tag's diagnostics show it.
     */
    public DiagnosticsSample diagnose(TagPath path) {
        DiagnosticsSample sample = new DiagnosticsSample();
        Tag tag = getTag(path);
        if (tag != null) {
            tag.actors.values().stream().filter(Diagnosable.class::isInstance)
                .forEach(actor -> ((Diagnosable) actor).sampleDiagnostics(sample));
        }
        return sample;
    }

    /**
     * The values in the order of the paths; an unknown tag reads as Bad_NotFound.
     */
    public CompletableFuture<List<QualifiedValue>> readAsync(List<? extends TagPath> paths, SecurityContext context) {
        List<QualifiedValue> values = new ArrayList<>();
        for (TagPath path : paths) {
            if (path instanceof PropertyAlteredTagPath propertyPath) {
                // An array element, "Arr[0]", has the properties of its array tag.
                Tag tag = tags.get(key(propertyPath.getTagPath()).replaceFirst("\\[\\d+]$", ""));
                values.add(tag == null ? new BasicQualifiedValue(null, QualityCode.Bad_NotFound)
                    : new BasicQualifiedValue(tag.getConfig().get((Property<?>) propertyPath.getProperty())));
            } else {
                Tag tag = getTag(path);
                values.add(tag == null ? new BasicQualifiedValue(null, QualityCode.Bad_NotFound) : tag.getValue());
            }
        }
        // In this stub every value is read before returning, so the future is already complete,
        // while the host may complete it later.
        return CompletableFuture.completedFuture(values);
    }

    /**
     * The host's system.tag functions for scripts.
     */
    public final class ScriptFunctions {

        public List<QualityCode> writeBlocking(List<String> paths, List<Object> values) {
            List<QualityCode> results = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                BasicTagPath path = com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parseSafe("default", paths.get(i));
                results.add(path == null ? QualityCode.Bad_NotFound : writeValue(path, values.get(i)));
            }
            return results;
        }
    }
}
