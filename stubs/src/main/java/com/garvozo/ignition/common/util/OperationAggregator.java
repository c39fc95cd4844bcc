// Stand-in for the host platform: groups items by a key so that one operation runs per group, then
// gives the results back in the order the items were put.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class OperationAggregator<T, K, R> implements Iterable<AggregationSet<T, K, R>> {

    private final Map<K, AggregationSet<T, K, R>> sets = new LinkedHashMap<>();
    private final List<AggregationSet<T, K, R>> order = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();

    public void put(Collection<T> items, Function<T, K> keyFunction) {
        for (T item : items) {
            AggregationSet<T, K, R> set = sets.computeIfAbsent(keyFunction.apply(item), AggregationSet::new);
            order.add(set);
            positions.add(set.getValues().size());
            set.getValues().add(item);
        }
    }

    public Set<K> getKeys() {
        return sets.keySet();
    }

    @Override
    public Iterator<AggregationSet<T, K, R>> iterator() {
        return sets.values().iterator();
    }

    /**
     * The results of every item, in the order the items were put; null where a set has none.
     */
    public List<R> getResults() {
        List<R> results = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            List<R> setResults = order.get(i).getResults();
            results.add(setResults == null || setResults.size() <= positions.get(i) ? null : setResults.get(positions.get(i)));
        }
        return results;
    }
}
