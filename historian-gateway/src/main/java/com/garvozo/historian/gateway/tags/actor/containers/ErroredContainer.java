/*
 * Container used when a history configuration cannot be evaluated: the private constructor gives
 * it an ErroredDataCollector carrying an error quality and logs a warning. start is overridden to
 * do nothing, so that collector is kept. The three factories create anonymous subclasses that
 * differ only in the quality message and in isInvalid, which turns true once the config no longer
 * shows the problem the container was made for.
 */
package com.garvozo.historian.gateway.tags.actor.containers;

import com.garvozo.historian.gateway.api.storage.realtime.CollectionMode;
import com.garvozo.historian.gateway.api.storage.realtime.CollectorId;
import com.garvozo.historian.gateway.api.storage.realtime.DataCollector;
import com.garvozo.historian.gateway.api.storage.realtime.ErroredDataCollector;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

import org.apache.commons.lang3.StringUtils;

public abstract class ErroredContainer extends AbstractEvaluationContainer {
    /**
     * Private, so instances come only from the factories below, each as an anonymous subclass.
     */
    private ErroredContainer(EvaluationContainerContext containerContext,
                             ProviderContext context,
                             Multikey key,
                             QualityCode errorQuality) {
        super(containerContext, context, key);
        // The collector id uses MANUAL mode, matching getCollectionMode.
        this.session = new ErroredDataCollector(CollectorId.random(CollectionMode.MANUAL), errorQuality);
        getLogger().warnf("Created an errored historian container for %s: %s", key, errorQuality);
    }

    /**
     * Skips the base start, so the collector from the constructor is not replaced and no license
     * listener is registered.
     */
    @Override
    public void start(NodeContext nodeContext, DataCollector session) {
        // intentional no-op
    }

    @Override
    public CollectionMode getCollectionMode() {
        return CollectionMode.MANUAL;
    }

    public static ErroredContainer noProviderDefined(EvaluationContainerContext containerContext,
                                                     ProviderContext context,
                                                     Multikey key) {
        return new ErroredContainer(containerContext, context, key, QualityCode.Error_Configuration.derive("History provider not defined")) {
            @Override
            public boolean isInvalid(PropertySet config) {
                // Invalid once a history provider is set; StringUtils.isBlank treats null, "" and
                // whitespace alike, so any of those keeps this container valid.
                return !StringUtils.isBlank(config.getOrDefault(TagHistoryProps.HistoryProvider));
            }
        };
    }

    public static ErroredContainer noTagGroupSpecified(EvaluationContainerContext containerContext,
                                                       ProviderContext context,
                                                       Multikey key) {
        return new ErroredContainer(containerContext, context, key, QualityCode.Error_Configuration.derive("Tag group not defined")) {
            @Override
            public boolean isInvalid(PropertySet config) {
                // Same rule for the tag group: any non-blank group makes this container invalid.
                return !StringUtils.isBlank(config.getOrDefault(TagHistoryProps.HistoricalTagGroup));
            }
        };
    }

    public static ErroredContainer exceptionOnCreation(EvaluationContainerContext containerContext,
                                                       ProviderContext context,
                                                       Multikey key,
                                                       String exceptionMessage) {
        return new ErroredContainer(containerContext, context, key, QualityCode.Error_Exception.derive(exceptionMessage)) {
            @Override
            public boolean isInvalid(PropertySet config) {
                // No config change makes this container invalid.
                return false;
            }
        };
    }

}
