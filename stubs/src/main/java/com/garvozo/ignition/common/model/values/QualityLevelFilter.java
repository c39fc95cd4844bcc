// Stand-in for the host platform: the quality levels a query accepts. No level means no filter.
package com.garvozo.ignition.common.model.values;

import java.util.Arrays;

public final class QualityLevelFilter {

    private final int mask;

    private QualityLevelFilter(int mask) {
        this.mask = mask;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int levelMask() {
        return mask;
    }

    /**
     * The {@link QualityCode.Level#bits()} of each accepted level.
     */
    public int[] getAcceptedLevelValues() {
        return Arrays.stream(QualityCode.Level.values()).mapToInt(QualityCode.Level::bits)
            .filter(bits -> (mask & bits) != 0).toArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualityLevelFilter other && mask == other.mask;
    }

    @Override
    public int hashCode() {
        return mask;
    }

    public static final class Builder {

        private int mask;

        public Builder includeGood() {
            return applyMask(QualityCode.Level.Good.bits());
        }

        public Builder includeUncertain() {
            return applyMask(QualityCode.Level.Uncertain.bits());
        }

        public Builder includeBad() {
            return applyMask(QualityCode.Level.Bad.bits());
        }

        public Builder includeError() {
            return applyMask(QualityCode.Level.Error.bits());
        }

        public Builder applyMask(int levelMask) {
            mask |= levelMask;
            return this;
        }

        public QualityLevelFilter build() {
            return new QualityLevelFilter(mask);
        }
    }
}
