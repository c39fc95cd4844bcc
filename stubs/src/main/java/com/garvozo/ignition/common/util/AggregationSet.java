// Stand-in for the host platform: the items an operation aggregator put under one key, and the
// results of the operation on them.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.List;

public class AggregationSet<T, K, R> {

    private final K key;
    private final List<T> values = new ArrayList<>();
    private List<R> results;

    AggregationSet(K key) {
        this.key = key;
    }

    public K getKey() {
        return key;
    }

    public List<T> getValues() {
        return values;
    }

    /**
     * One result per value, in the order of the values.
     */
    public void setResults(List<R> results) {
        this.results = results;
    }

    List<R> getResults() {
        return results;
    }
}
