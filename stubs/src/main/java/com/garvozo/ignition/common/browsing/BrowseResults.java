// Stand-in for the host platform: a page of browse results as another gateway sends it.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.model.values.Quality;

import java.util.Collection;

public record BrowseResults<T>(Collection<T> results, String continuationPoint, int totalAvailableSize, Quality resultQuality) {

    public static <T> BrowseResults<T> of(Results<T> results) {
        return new BrowseResults<>(results.getResults(), results.getContinuationPoint(), results.getTotalAvailableResults(),
            Quality.fromCode(results.getResultQuality()));
    }

    public Collection<T> getResults() {
        return results;
    }

    public String getContinuationPoint() {
        return continuationPoint;
    }

    public int getTotalAvailableSize() {
        return totalAvailableSize;
    }

    public Quality getResultQuality() {
        return resultQuality;
    }
}
