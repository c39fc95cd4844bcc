/*
 * Collects the settings for writing results: an object type, a result format and a map of header
 * aliases. Callers create these options through the Builder, which starts at DATASET and WIDE and
 * accepts either enum values or case-insensitive names. It lower-cases each alias key and value
 * before storing them. build() checks that RAW is paired only with NONE.
 */
package com.garvozo.historian.common.model.options;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ResultWriterOptions {

    private final ObjectType objectType;
    private final ResultFormat resultFormat;
    private final Map<String, String> headerAliasMap;

    public enum ObjectType {
        DATASET(true),
        JSON(true),
        RAW(false);

        /**
         * Only RAW is given false; build() tests for RAW directly rather than reading this flag.
         */
        private final boolean supportsStructureFormat;

        ObjectType(boolean supportsStructureFormat) {
            this.supportsStructureFormat = supportsStructureFormat;
        }

        public boolean supportsStructureFormat() {
            return supportsStructureFormat;
        }

        /**
         * Names are matched ignoring case, so "json" yields JSON; null or unknown text yields an
         * empty Optional.
         */
        public static Optional<ObjectType> fromString(String value) {
            return Arrays.stream(values())
                    .filter(v -> v.name().equalsIgnoreCase(value))
                    .findFirst();
        }
    }

    public enum ResultFormat {
        WIDE,
        TALL,
        CALCULATION,
        NONE;

        public static Optional<ResultFormat> fromString(String value) {
            return Arrays.stream(values())
                    .filter(v -> v.name().equalsIgnoreCase(value))
                    .findFirst();
        }
    }

    private ResultWriterOptions(Builder builder) {
        this.objectType = builder.objectType;
        this.resultFormat = builder.resultFormat;
        this.headerAliasMap = builder.headerAliasMap;
    }

    public ObjectType getResultObjectType() {
        return objectType;
    }

    public ResultFormat getResultFormat() {
        return resultFormat;
    }

    public Map<String, String> getHeaderAliasMap() {
        // The builder creates the map only on the first alias, so a null map here means no aliases
        // and is returned as an empty map.
        return Objects.requireNonNullElseGet(headerAliasMap, Collections::emptyMap);
    }

    /**
     * The header must be non-null. A stored alias comes back lower-cased, while defaultValue is
     * returned as passed: after addHeaderAlias("Temp", "Celsius"), a lookup of "TEMP" gives
     * "celsius".
     */
    public String getHeaderAliasOrDefault(String header, String defaultValue) {
        // Aliases are stored under lower-cased header keys
        return getHeaderAliasMap().getOrDefault(header.toLowerCase(), defaultValue);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ObjectType objectType = ObjectType.DATASET;
        private ResultFormat resultFormat = ResultFormat.WIDE;
        private Map<String, String> headerAliasMap = null;

        public Builder objectType(ObjectType objectType) {
            this.objectType = objectType;
            return this;
        }

        public Builder objectType(String resultType) {
            // A null or unrecognized name leaves the current type in place instead of failing.
            ObjectType.fromString(resultType).ifPresent(rt -> this.objectType = rt);
            return this;
        }

        public Builder resultFormat(ResultFormat resultFormat) {
            this.resultFormat = resultFormat;
            return this;
        }

        public Builder resultFormat(String resultFormat) {
            // Same rule as for the object type: "tall" sets TALL, while "deep" keeps the previous
            // value (WIDE by default).
            ResultFormat.fromString(resultFormat).ifPresent(df -> this.resultFormat = df);
            return this;
        }

        public Builder addHeaderAlias(String header, String alias) {
            if (this.headerAliasMap == null) {
                this.headerAliasMap = new HashMap<>();
            }
            // A second alias for the same header, in any letter case, replaces the first.
            this.headerAliasMap.put(header.toLowerCase(), alias.toLowerCase());
            return this;
        }

        public Builder addHeaderAliases(Map<String, String> aliases) {
            if (this.headerAliasMap == null) {
                this.headerAliasMap = new HashMap<>();
            }
            // Input headers that differ only in case collapse into one key, and whichever the
            // given map yields last wins.
            aliases.forEach((header, alias) -> this.headerAliasMap.put(header.toLowerCase(), alias.toLowerCase()));
            return this;
        }

        public ResultWriterOptions build() {
            // The default format is WIDE, so a caller choosing RAW must also set NONE. The check
            // runs here, so the order of the setter calls does not matter.
            if (this.objectType == ObjectType.RAW && this.resultFormat != ResultFormat.NONE) {
                throw new IllegalArgumentException("ResultFormat must be NONE when ObjectType is RAW");
            }
            return new ResultWriterOptions(this);
        }
    }
}
