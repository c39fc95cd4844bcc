/*
 * Drives history evaluation from a named tag group rather than from a private timer. start
 * subscribes to the group through the provider's tag group manager, both as a listener for group
 * changes and as a task run by the group, and shutdown undoes both; curGroup, handle and mgr hold
 * that registration between the two calls. Group task callbacks and evaluation requests call run()
 * directly. A modification replaces curGroup and pushes the new settings to the current actors,
 * and deleting the group shuts the container down.
 */
package com.garvozo.historian.gateway.tags.actor.containers;

import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.api.storage.realtime.ValueOrigin;
import com.garvozo.historian.gateway.tags.actor.HistoryActor;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.tags.evaluation.groups.GroupTask;
import com.garvozo.ignition.gateway.tags.evaluation.groups.GroupTaskHandle;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroup;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupListener;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManager;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;

public class TagGroupEvaluationContainer
        extends DelayedEvaluationContainer
        implements TagGroupListener, GroupTask {

    private final String groupName;
    private TagGroup curGroup;
    private GroupTaskHandle handle;
    private TagGroupManager mgr;
    private NodeContext context;

    public TagGroupEvaluationContainer(EvaluationContainerContext evalContext, ProviderContext context, ExecutorService executor,
                                       Multikey key, String group) {
        super(evalContext, context, executor, key);
        this.groupName = group;
    }

    @Override
    protected String getSetName() {
        return groupName;
    }

    @Override
    protected int getSetRate() {
        // Reports -1 until start has fetched the group, and again after shutdown clears it.
        return curGroup == null ? -1 : curGroup.getRate();
    }

    @Override
    protected boolean sendEmptySets() {
        return true;
    }

    @Override
    protected ValueOrigin getValueOrigin() {
        return ValueOrigin.OBSERVED_VALUE;
    }

    @Override
    public PropertySet getContainerSettings() {
        return curGroup;
    }

    @Override
    public boolean isInvalid(PropertySet config) {
        // Blank covers a null, empty or whitespace-only group name.
        return SampleMode.TagGroup != config.getOrDefault(TagHistoryProps.HistorySampleMode) ||
                StringUtils.isBlank(config.getOrDefault(TagHistoryProps.HistoricalTagGroup));
    }

    @Override
    public void start(NodeContext nc, DataCollector session) {
        super.start(nc, session);
        this.context = nc;
        mgr = nc.getProviderContext().getTagGroupManager();
        // The listener is added before the task is registered, so curGroup already holds the
        // group's settings when the first task call can arrive.
        curGroup = mgr.addListener(groupName, this);
        handle = mgr.registerTask(groupName, this);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Each step is guarded and its field nulled, so shutdown can run again without a second
        // cancel or removal, for example from onGroupDeleted after an earlier shutdown.
        if (handle != null) {
            handle.cancel();
            handle = null;
        }
        if (mgr != null) {
            mgr.removeListener(groupName, this);
            mgr = null;
        }
        curGroup = null;
    }

    @Override
    public void scheduleTaskEvaluation() {
        getLogger().tracef("Group execution [key=%s]", getKey());
        run();
    }

    @Override
    public void onGroupModified(TagGroup group) {
        // curGroup is replaced even before start has stored a context, or while there are no
        // actors, so getSetRate and getContainerSettings still see the new settings.
        this.curGroup = group;
        List<HistoryActor> actors = getActors();

        NodeContext context = this.context;

        // Actors are reconfigured only after start has stored the node context and only when at
        // least one actor exists.
        if (context != null && !actors.isEmpty()) {
            getLogger().debugf("Updating actor for modified group properties: %s", group.getName());
            actors.forEach(a -> a.configureGroupSettings(group));
        }
    }

    @Override
    public void onGroupDeleted(TagGroup group) {
        shutdown();
    }

    @Override
    public void onGroupLeaseStateChanged(TagGroup group, boolean hasLease) {}

    @Override
    public void requestEvaluation(TagGroup group) {
        // Evaluate right away, as if the group had ticked.
        scheduleTaskEvaluation();
    }
}
