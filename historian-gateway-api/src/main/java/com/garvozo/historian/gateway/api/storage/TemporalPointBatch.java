/*
 * Pairs a non-empty, sorted, unmodifiable list of points with the future that receives their
 * storage result. combine merges several batches into one so they can be stored in a single call,
 * then fans that one result back out to every original batch's future.
 */
package com.garvozo.historian.gateway.api.storage;

import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.historian.common.model.data.TemporalPointType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public record TemporalPointBatch<P extends TemporalPoint<?, ?>> (
    List<P> points,
    CompletableFuture<StorageResult<P>> result
) {

    public TemporalPointBatch {
        Objects.requireNonNull(points, "points cannot be null");
        // Rejected because pointType reads the first point; calling combine with no batches also
        // fails here.
        if (points.isEmpty()) {
            throw new IllegalArgumentException("points cannot be empty");
        }

        // Sorted by the points' natural order, so pointType reflects the smallest point, not the
        // first one supplied; toList makes the list unmodifiable.
        points = points
            .stream()
            .sorted()
            .toList();

        result = Objects.requireNonNullElseGet(result, CompletableFuture::new);
    }

    public TemporalPointType pointType() {
        return points.get(0).type();
    }

    public static <P extends TemporalPoint<?, ?>> TemporalPointBatch<P> of(List<P> points) {
        return new TemporalPointBatch<>(points, new CompletableFuture<>());
    }

    public static <P extends TemporalPoint<?, ?>> TemporalPointBatch<P> combine(List<TemporalPointBatch<P>> batches) {
        var points = new ArrayList<P>();
        var futures = new ArrayList<CompletableFuture<StorageResult<P>>>();
        for (TemporalPointBatch<P> batch : batches) {
            points.addAll(batch.points());
            futures.add(batch.result());
        }

        // completing the combined future completes every original batch's future with the same result
        var parentFuture = new CompletableFuture<StorageResult<P>>();
        parentFuture.whenComplete((s, t) -> {
            // An exceptional completion becomes an exception result over all the combined points,
            // so every original future completes normally either way.
            StorageResult<P> finalResult = (t == null) ? s : StorageResult.exception(new Exception(t), points);

            futures.forEach(f -> f.complete(finalResult));
        });

        return new TemporalPointBatch<>(points, parentFuture);
    }
}
