package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.options.MetadataQueryKey;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A default implementation of the {@link MetadataPointProcessor} interface. It uses a synchronized array list to store
 * the metadata being processed, along with a concurrent map to store subscription information and their
 * corresponding quality code. Default quality will be initially set as {@link QualityCode#Good Good} for the subscriptions
 * which are then updated upon initialization of the {@link DefaultMetadataProcessor#onInitialize(ProcessingContext)}.
 * <p>
 *     This implementation is derived using a no-op pattern, except for the processing of metadata
 *      - {@link #onPointAvailable(MetadataQueryKey, MetadataPoint)} in which the processor simply adds the metadata
 *      to the list.
 * </p>
 * <p>
 *     Since this implementation is set up to be a no-op pattern, no aggregation is executed upon completion of path
 *     data subscriptions.
 * </p>
 */
public class DefaultMetadataProcessor implements MetadataPointProcessor {

    private final List<MetadataPoint> metadata;
    /**
     * Per-key quality. It does not feed into resultQuality, so a failed key still leaves
     * getResults returning the collected metadata.
     */
    private final Map<MetadataQueryKey, QualityCode> qualityCodes;
    private final LoggerEx logger;

    /**
     * Set only by onInitialize and cleared by onComplete or either onError. Points delivered while
     * false are refused.
     */
    private boolean running;
    private QualityCode resultQuality;

    public DefaultMetadataProcessor(List<MetadataQueryKey> keys, String identifier) {
        this.metadata = Collections.synchronizedList(new ArrayList<>());
        this.qualityCodes = new ConcurrentHashMap<>();
        this.running = false;
        this.resultQuality = QualityCode.Good;

        // Repeated keys share one map entry, and every key begins as Good.
        keys.forEach(key -> this.qualityCodes.put(key, QualityCode.Good));
        this.logger = LoggerEx.newBuilder()
            .mdcContext("identifier", identifier)
            .build("tags.history.query.MetadataProcessor");
    }

    public Results<MetadataPoint> getResults() {
        if (resultQuality.isGood()) {
            // This is a read-only view of the live list, not a snapshot, so later additions appear
            // in it.
            return Results.of(Collections.unmodifiableList(metadata));
        }
        return Results.error(resultQuality);
    }

    @Override
    public boolean onInitialize(ProcessingContext<MetadataQueryKey, ComplexPointType> context) {
        // Re-initialization is refused only while running. A completed processor can start again
        // and keeps the metadata already collected.
        if (running) {
            logger.error("Cannot initialize metadata processor when already running.");
            return false;
        }

        // Set the quality codes found via the context initialization.
        qualityCodes.forEach((key, value) -> context.getContextValue(key, HistorianProperties.QUALITY_CODE)
            .ifPresent(code -> {
                qualityCodes.put(key, code);
                logger.debugf("Initialized quality code: %s -> %s", key, code);
            }));

        running = true;
        logger.debug("Initialized metadata processor.");
        return true;
    }

    @Override
    public boolean onPointAvailable(MetadataQueryKey queryKey, MetadataPoint point) {
        if (!running) {
            logger.error("Cannot process metadata point when not running.");
            return false;
        }

        metadata.add(point);
        logger.debugf("Processed metadata: %s -> %s", queryKey.identifier(), point);

        return true;
    }

    @Override
    public void onKeyFailure(MetadataQueryKey queryKey, QualityCode failureCode) {
        qualityCodes.put(queryKey, failureCode);
        logger.debugf("Failed to process metadata for query key: %s. QualityCode: %s", queryKey.identifier(), failureCode);
    }

    @Override
    public void onError(QualityCode error) {
        logger.debugf("Error occurred during processing metadata. QualityCode: %s", error);
        // No method shown resets resultQuality, so getResults stays an error from here on.
        resultQuality = error;
        onComplete();
    }

    @Override
    public void onError(Exception error) {
        logger.error("Error occurred during processing metadata.", error);
        resultQuality = QualityUtils.makeInternalError(error);
        onComplete();
    }

    @Override
    public void onComplete() {
        running = false;
        logger.debug("Processing complete.");
    }
}
