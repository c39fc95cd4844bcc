package com.garvozo.historian.gateway.api.query.processor;

import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.gateway.util.HistorianUtilities;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A default implementation of the {@link AnnotationPointProcessor} interface. It uses a synchronized array list to store
 * the annotations being processed, along with a concurrent map to store subscription information and their
 * corresponding quality code. Default quality will be initially set as {@link QualityCode#Good Good} for the subscriptions
 * which are then updated upon initialization of the {@link DefaultAnnotationProcessor#onInitialize(ProcessingContext)}.
 * <p>
 *      This implementation is derived using a no-op pattern, except for the processing of an annotation
 *      - {@link #onPointAvailable(AnnotationQueryKey, AnnotationPoint)} in which the processor simply adds the annotation
 *      to the list.
 * </p>
 * <p>
 *     Since this implementation is set up as a no-op pattern, no aggregation is done to the collected annotations.
 * </p>
 */
public class DefaultAnnotationProcessor implements AnnotationPointProcessor {

    /**
     * Synchronized list, so adds from concurrent callbacks do not interfere with each other.
     */
    private final List<AnnotationPoint> annotations;
    /**
     * Per-key quality, kept apart from resultQuality, so a key failure alone never turns
     * getResults into an error.
     */
    private final Map<AnnotationQueryKey, QualityCode> qualityCodes;
    private final LoggerEx logger;

    /**
     * False before onInitialize and after onComplete or either onError. Points arriving outside
     * that window are rejected.
     */
    private boolean running;
    private QualityCode resultQuality;

    public DefaultAnnotationProcessor(List<AnnotationQueryKey> queryKeys, String queryId) {
        this.annotations = Collections.synchronizedList(new ArrayList<>());
        this.qualityCodes = new ConcurrentHashMap<>();
        this.running = false;
        this.resultQuality = QualityCode.Good;

        // Duplicate keys collapse into a single entry, each starting as Good.
        queryKeys.forEach(key -> this.qualityCodes.put(key, QualityCode.Good));
        this.logger = LoggerEx.newBuilder()
            .mdcContext("identifier", queryId)
            .build("tags.history.query.AnnotationProcessor");
    }

    public List<Annotation> getAsLegacyAnnotations() {
        return annotations.stream().map(HistorianUtilities::toLegacyAnnotation).toList();
    }

    public Results<AnnotationPoint> getResults() {
        if (resultQuality.isGood()) {
            // The unmodifiable view is backed by the live list, so points added afterwards still
            // show through.
            return Results.of(Collections.unmodifiableList(annotations));
        }
        return Results.error(resultQuality);
    }

    @Override
    public boolean onInitialize(ProcessingContext<AnnotationQueryKey, ComplexPointType> context) {
        // Only a running processor refuses initialization. After onComplete it can be initialized
        // again, and earlier points remain in the list.
        if (running) {
            logger.error("Cannot initialize annotation processor when already running.");
            return false;
        }

        // Set the quality codes found via the context initialization.
        qualityCodes.forEach((key, value) -> {
            // Only keys passed to the constructor are looked up. Context values for other keys are
            // ignored, and keys without a value keep Good.
            context.getContextValue(key, HistorianProperties.QUALITY_CODE)
                .ifPresent(code -> {
                    qualityCodes.put(key, code);
                    logger.debugf("Initialized quality code: %s -> %s", key, code);
                });
        });

        running = true;
        logger.debug("Initialized annotation processor.");
        return true;
    }

    @Override
    public boolean onPointAvailable(AnnotationQueryKey queryKey, AnnotationPoint point) {
        if (!running) {
            logger.error("Cannot process annotation point when not running.");
            return false;
        }

        annotations.add(point);
        logger.debugf("Processed annotation: %s -> %s", queryKey.identifier(), point);

        return true;
    }

    @Override
    public void onKeyFailure(AnnotationQueryKey queryKey, QualityCode failureCode) {
        qualityCodes.put(queryKey, failureCode);
        logger.debugf("Failed to process annotation for query key: %s. QualityCode: %s", queryKey.identifier(), failureCode);
    }

    @Override
    public void onError(QualityCode error) {
        logger.debugf("Error occurred during processing annotations. QualityCode: %s", error);
        // resultQuality is never reset afterwards, so getResults keeps returning this error.
        resultQuality = error;
        onComplete();
    }

    @Override
    public void onError(Exception error) {
        logger.error("Error occurred during processing annotations.", error);
        resultQuality = QualityUtils.makeInternalError(error);
        onComplete();
    }

    @Override
    public void onComplete() {
        running = false;
        logger.debug("Processing complete.");
    }
}
