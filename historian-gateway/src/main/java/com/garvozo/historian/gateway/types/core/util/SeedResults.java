/*
 * Collects the seed values found before the start and after the end of a range, keyed by node id.
 * Each setter merges one side into an immutable SeedPair, leaving the other side untouched, and
 * getters return null when either the node or that side is missing. forEach flattens the pairs
 * into per-value callbacks, pre before post.
 */
package com.garvozo.historian.gateway.types.core.util;

import com.garvozo.historian.gateway.types.core.tables.types.QuestDataColumnType;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Container for holding multiple SeedValues for any number of nodeIds:
 * both pre-start and post-end values. Either value may be absent for a node.
 *
 * Example:
 * SeedResults results = SeedResults.create();
 * results.setPreValue(nodeId1, seedValue1);
 * results.setPostValue(nodeId2, seedValue2);
 *
 * SeedValue pre = results.getPreValue(nodeId1);    // Returns value for node1
 * SeedValue post = results.getPostValue(nodeId2);  // Returns value for node2
 */
public class SeedResults {

    /**
     * A LinkedHashMap, so forEach visits nodes in the order they were first set.
     */
    private final Map<UUID, SeedPair> map = new LinkedHashMap<>();

    private SeedResults() {

    }

    public static SeedResults create() {
        return new SeedResults();
    }


    public void setPreValue(UUID nodeId, SeedValue sv) {
        // Setting a side again overwrites it; the other side of an existing pair is kept.
        map.compute(nodeId, (k, existing) -> {
            return existing == null ? SeedPair.ofPre(sv) : existing.withPreValue(sv);
        });
    }


    public void setPostValue(UUID nodeId, SeedValue sv) {
        map.compute(nodeId, (k, existing) -> {
            return existing == null ? SeedPair.ofPost(sv) : existing.withPostValue(sv);
        });
    }

    @Nullable
    public SeedValue getPreValue(UUID nodeId) {
        SeedPair pair = map.get(nodeId);
        return pair != null ? pair.preValue() : null;
    }

    @Nullable
    public SeedValue getPostValue(UUID nodeId) {
        SeedPair pair = map.get(nodeId);
        return pair != null ? pair.postValue() : null;
    }


    public record SeedValue(
        Object value,
        QualityCode quality,
        Instant timestamp,
        QuestDataColumnType columnType
    ) {
        public static SeedValue of(Object value, QualityCode quality, Instant timestamp, QuestDataColumnType columnType) {
            return new SeedValue(value, quality, timestamp, columnType);
        }
    }

    /**
     * A node can yield zero, one or two callbacks, depending on which sides are present and carry
     * a non-null value.
     */
    public void forEach(BiConsumer<UUID, SeedValue> consumer) {
        this.map.forEach((nodeId, pair) -> {
            pair.streamValues().forEach(sv -> {
                consumer.accept(nodeId, sv);
            });
        });
    }

    /**
     * True only when no node was ever set; a node whose seeds all hold null values still makes
     * this false, even though forEach would emit nothing for it.
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Immutable; each with method returns a new pair that copies the untouched side.
     */
    public record SeedPair(
        @Nullable SeedValue preValue,
        @Nullable SeedValue postValue
    ) {
        public static SeedPair ofPre(SeedValue preValue) {
            return new SeedPair(preValue, null);
        }

        public static SeedPair ofPost(SeedValue postValue) {
            return new SeedPair(null, postValue);
        }

        public SeedPair withPreValue(SeedValue preValue) {
            return new SeedPair(preValue, this.postValue);
        }

        public SeedPair withPostValue(SeedValue postValue) {
            return new SeedPair(this.preValue, postValue);
        }

        Stream<SeedValue> streamValues() {
            return Stream.of(preValue, postValue)
                .filter(Objects::nonNull)
                .filter(sv -> sv.value() != null); // Skip seed values that carry no value
        }
    }



}
