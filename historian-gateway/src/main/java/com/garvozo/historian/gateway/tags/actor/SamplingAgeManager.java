/*
 * Decides when a tag's values must be stored because of elapsed time. A max age forces a store
 * after too long without one. A minimum age, the time deadband, reports how long a new batch must
 * wait and keeps it as pending. create reads both settings and returns the shared NO_MAX_AGE when
 * neither is positive, otherwise a TimeBasedAgeManager. markValuesStored records a store,
 * checkMinAge inspects each new batch, markNoValuesAndCheckAge reports expiry on a cycle without
 * stores, and getAndClearPending hands back held values. Equality compares class and configured
 * limits, never runtime counters.
 */
package com.garvozo.historian.gateway.tags.actor;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.util.TimeUnits;

import java.time.Clock;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

/**
 * A callback to help determine when values must be stored based on time. For example, it is used to handle
 * <em>max age</em> and <em>history time deadband</em>properties for configured tags.
 */
public abstract class SamplingAgeManager {

    public abstract void markValuesStored(Date lastTS);

    /**
     * Marks that no new values have been stored.
     *
     * @return true if the evaluator is expired (i.e. due for a recheck), false otherwise
     */
    public abstract boolean markNoValuesAndCheckAge();

    /**
     * Returns the milliseconds still to wait before the batch may be stored; the implementations
     * here return 0 or less when no wait applies, and 0 for a null list.
     */
    public abstract long checkMinAge(@Nullable List<QualifiedValue> values);

    /**
     * Only TimeBasedAgeManager holds values; the other managers always report nothing pending.
     */
    public List<QualifiedValue> getAndClearPending() {
        return Collections.emptyList();
    }

    /**
     * A base implementation of equals that treats managers of the same class as equal, so that subclasses can
     * combine it with their own state.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    //                                                                                                              //
    // Statics                                                                                                      //
    //                                                                                                              //

    public static SamplingAgeManager create(PropertySet config) {
        Integer maxAgeDuration = config.getNonNull(TagHistoryProps.HistoryMaxAge, 0);
        Integer minAgeDuration = config.getNonNull(TagHistoryProps.HistoryTimeDeadband, 0);

        SamplingAgeManager maxAgeMgr;

        // If only one limit is positive, both are still converted; a non-positive limit then
        // counts as disabled inside TimeBasedAgeManager because its checks require a positive
        // value. Max age defaults to hours and the deadband to seconds, so a max age of 2 becomes
        // 7,200,000 ms.
        if ((maxAgeDuration <= 0 && minAgeDuration <= 0)) {
            maxAgeMgr = NO_MAX_AGE;
        } else {
            maxAgeMgr = new TimeBasedAgeManager(
                TimeUnits.toMillis(
                    (double) maxAgeDuration,
                    config.getNonNull(TagHistoryProps.HistoryMaxAgeUnits, TimeUnits.HOUR)
                ),
                TimeUnits.toMillis(
                    (double) minAgeDuration,
                    config.getNonNull(TagHistoryProps.HistoryTimeDeadbandUnits, TimeUnits.SEC)
                )
            );
        }
        return maxAgeMgr;
    }

    /**
     * Never expires and never holds values; equality is identity, so it equals only this instance.
     */
    public static final SamplingAgeManager NO_MAX_AGE = new SamplingAgeManager() {

        @Override
        public void markValuesStored(Date lastTS) {
            // do nothing
        }

        @Override
        public boolean markNoValuesAndCheckAge() {
            return false;
        }

        @Override
        public long checkMinAge(List<QualifiedValue> values) {
            return 0L;
        }

        @Override
        public String toString() {
            return "no-max-age";
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }
    };

    //                                                                                                              //
    // Age Handlers                                                                                                 //
    //                                                                                                              //

    /**
     * Max age measured in execution cycles without stored values.
     */
    public static class ExecCyclesMaxAge extends SamplingAgeManager implements Diagnosable {
        private int histCycles = 0;
        private int maxCycles;


        public ExecCyclesMaxAge(int maxCycles) {
            this.maxCycles = maxCycles;
        }

        @Override
        public long checkMinAge(List<QualifiedValue> values) {
            return 0;
        }

        @Override
        public void markValuesStored(Date lastTS) {
            histCycles = 0;
        }

        @Override
        public boolean markNoValuesAndCheckAge() {
            // The counter increments before the comparison: with maxCycles 3, the third empty
            // cycle in a row returns true, and so does every later one until markValuesStored
            // resets it. A limit of 0 or less returns true on the first call.
            return ++histCycles >= maxCycles;
        }

        @Override
        public String toString() {
            return String.format("max-cycles=%d", maxCycles);
        }

        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                ExecCyclesMaxAge o = (ExecCyclesMaxAge) obj;
                return maxCycles == o.maxCycles;
            } else {
                return false;
            }
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addInfo("Max Age Cycle Limit", maxCycles);
            sample.addInfo("Max Age Cycle Current", histCycles);
        }
    }

    /**
     * Used when max age or minimum age are configured.
     */
    public static class TimeBasedAgeManager extends SamplingAgeManager implements Diagnosable {

        /**
         * Static, so the test-clock constructor replaces the clock for every instance, existing
         * ones included.
         */
        public static AtomicReference<Clock> clock = new AtomicReference<>(Clock.systemUTC());

        private final long maxMS;
        private final long minMS;
        /**
         * lastStoreVal is the value timestamp of the last store, and lastStoreSysMS is the clock
         * time when it happened; both start at 0.
         */
        private long lastStoreVal;
        private long lastStoreSysMS;

        /**
         * Null means no batch is being held back by the minimum age.
         */
        private List<QualifiedValue> pending = null;


        public TimeBasedAgeManager(Clock testClock, long maxMS, long minMS) {
            this(maxMS, minMS);
            clock.set(testClock);
        }

        public TimeBasedAgeManager(long maxMS, long minMS) {
            this.maxMS = maxMS;
            this.minMS = minMS;

            this.lastStoreVal = 0L;
            this.lastStoreSysMS = 0L;
        }

        @Override
        public synchronized List<QualifiedValue> getAndClearPending() {
            List<QualifiedValue> ret = pending;
            pending = null;
            return Objects.requireNonNullElse(ret, Collections.emptyList());
        }

        @Override
        public synchronized boolean markNoValuesAndCheckAge() {
            // nowVal minus lastStoreVal equals the clock time elapsed since the last store. For a
            // store at clock 10,000 with value time 4,000, now 13,000 gives nowVal 7,000, so 3,000
            // ms has elapsed. With maxMS 3,000 it is expired, because max age uses >=, while min
            // age needs a pending batch and a strictly larger elapsed time. Before any store the
            // elapsed time is the whole epoch time, so max age expires at once.
            long nowVal = lastStoreVal + (Instant.now(clock.get()).toEpochMilli() - lastStoreSysMS);
            boolean maxAgeExpired = (maxMS > 0 && ((nowVal - lastStoreVal) >= maxMS));
            boolean minAgeExpired = (minMS > 0 && (pending != null && (nowVal - lastStoreVal) > minMS));
            return maxAgeExpired || minAgeExpired;
        }

        @Override
        public synchronized long checkMinAge(List<QualifiedValue> values) {
            if (values == null) {
                return 0L;
            }
            // Use the last value in the list.
            long valNow = values.get(values.size() - 1).getTimestamp().getTime();

            // If the value time is earlier than the last stored time, start over from this value.
            if (valNow < lastStoreVal) {
                // The earlier timestamp becomes the new baseline, and 0 means this batch need not
                // wait.
                lastStoreVal = valNow;
                return 0L;
            }

            // With minMS 5,000 and lastStoreVal 10,000, a value at 12,000 gives 3,000 and is held,
            // while one at 16,000 gives -1,000 and is not. A newer held batch replaces the
            // previous one instead of adding to it.
            long ret = minMS == 0 ? 0 : minMS - (valNow - lastStoreVal);
            // Set the new held value only if the min age is longer and also if the current value isn't the last one stored
            if (ret > 0 && valNow != lastStoreVal) {
                pending = values;
            }

            return ret;
        }

        @Override
        public synchronized void markValuesStored(Date lastTS) {
            // Records clock time separately from value time, so age checks measure real elapsed
            // time even when value timestamps lag.
            lastStoreSysMS = Instant.now(clock.get()).toEpochMilli();
            lastStoreVal = lastTS.getTime();
        }

        @Override
        public synchronized void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addInfo("Max Age Limit (ms)", maxMS);
            sample.addInfo("Minimum Age Limit (ms)", minMS);
            sample.addInfo("System Time of Last Storage", new Date(lastStoreSysMS));
            sample.addInfo("Timestamp of Last Stored Value", new Date(lastStoreVal));
            // Only the first pending value is shown, reduced to its value alone.
            QualifiedValue dp = (pending == null || pending.isEmpty() ? null : pending.get(0));
            Object pv;
            if (dp == null) {
                pv = "None";
            } else {
                pv = new BasicQualifiedValue(dp.getValue());
            }

            sample.addInfo("Pending Value", pv);
        }

        @Override
        public String toString() {
            return String.format("age-ms=[max: %s, min: %s]", maxMS, minMS);
        }

        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                TimeBasedAgeManager o = (TimeBasedAgeManager) obj;
                // Only the configured limits are compared, so managers with different stored times
                // or pending batches are still equal.
                return minMS == o.minMS && maxMS == o.maxMS;
            } else {
                return false;
            }
        }
    }
}
