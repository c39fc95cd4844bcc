// Stand-in for the host platform: the outcome of a browse or query, its entries and quality.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Results<T> {

    private List<T> results;
    private QualityCode resultQuality;
    private String continuationPoint;
    private int totalAvailableResults;

    public Results() {
        this(new ArrayList<>(), QualityCode.Good);
    }

    public Results(QualityCode resultQuality) {
        this(new ArrayList<>(), resultQuality);
    }

    public Results(Collection<T> results) {
        this(new ArrayList<>(results), QualityCode.Good);
    }

    private Results(List<T> results, QualityCode resultQuality) {
        this.results = results;
        this.resultQuality = resultQuality;
        this.totalAvailableResults = results.size();
    }

    public static <T> Results<T> of(Collection<T> results) {
        return new Results<>(new ArrayList<>(results), QualityCode.Good);
    }

    public static <T> Results<T> error(QualityCode quality) {
        return new Results<>(new ArrayList<>(), quality);
    }

    public Collection<T> getResults() {
        return results;
    }

    public QualityCode getResultQuality() {
        return resultQuality;
    }

    public String getContinuationPoint() {
        return continuationPoint;
    }

    public void setContinuationPoint(String continuationPoint) {
        this.continuationPoint = continuationPoint;
    }

    public int getTotalAvailableResults() {
        return totalAvailableResults;
    }

    public void setTotalAvailableResults(int totalAvailableResults) {
        this.totalAvailableResults = totalAvailableResults;
    }

    @Override
    public String toString() {
        return resultQuality + " " + results;
    }

    public void setResults(Collection<T> results) {
        this.results = results == null ? new ArrayList<>() : new ArrayList<>(results);
        this.totalAvailableResults = this.results.size();
    }

    public void setResultQuality(QualityCode resultQuality) {
        this.resultQuality = resultQuality;
    }
}
