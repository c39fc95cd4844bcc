/*
 * Produces simulated Float8 history by moving a time cursor from the controller's query start
 * toward its end, asking each column's generator for a value whenever that column's next aligned
 * sample is due. Each path's tag component is parsed into a waveform generator from
 * underscore-separated function, period, amplitude and resolution. Unknown or malformed specs
 * become a generator that emits error-quality null values. startReadingData must run first to
 * build and sort the generators and set the cursor. readNextFromSource then returns one indexed
 * value per call, resuming its round-robin across calls, and null once the cursor reaches the end;
 * closeRead logs elapsed time and the count.
 */
package com.garvozo.historian.gateway.types.simulator;

import com.garvozo.historian.gateway.query.execution.AbstractHistoryQueryExecutor;
import com.garvozo.historian.gateway.query.execution.IndexedQualifiedValue;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.historian.metric.QueryMetrics;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SimulatorHistorianQuery extends AbstractHistoryQueryExecutor {
    private static LoggerEx LOGGER = LoggerEx.newBuilder().build("tags.history.providers.simulator");

    /**
     * Simulated time cursor in epoch milliseconds; it starts at the query start and only moves
     * forward, by wait, after a full pass over the generators.
     */
    long ts;
    /**
     * True only during the first full pass, which is when boundary values at the query start may
     * be forced out.
     */
    boolean first = true;
    List<PathGenerator> gens;
    /**
     * Round-robin position, kept between calls so each readNextFromSource resumes with the
     * generator after the one that last produced.
     */
    int curGen = 0;

    int pubCount = 0;

    /**
     * Step added to ts at the end of each pass; it is narrowed with Math.min by the gap of each
     * generator that was not yet due.
     */
    long wait = 0;
    long opStart;

    protected SimulatorHistorianQuery(QueryController controller, List<ColumnQueryDefinition> paths, LoggerEx logger, QueryMetrics metrics) {
        super(controller, paths, logger, metrics);
    }

    protected String conditionPath(QualifiedPath path) {
        return path.getPathComponent("tag");
    }

    @Override
    protected List<AbstractHistoryQueryExecutor.ColumnDataType> startReadingData(List<QualifiedPath> paths) throws Exception {
        opStart = System.currentTimeMillis();
        List<AbstractHistoryQueryExecutor.ColumnDataType> dataTypes = new ArrayList<>(paths.size());
        gens = new ArrayList<>();

        for (int i = 0; i < paths.size(); i++) {
            // The index is the column's original position, so values keep their column even after
            // the list is re-sorted.
            gens.add(new PathGenerator(i, conditionPath(paths.get(i))));
            dataTypes.add(AbstractHistoryQueryExecutor.ColumnDataType.create(DataType.Float8));
        }

        // Sorts by ascending resolution, so gens.get(0) is the finest-grained generator, used as
        // the fallback step when wait is not positive.
        Collections.sort(gens);

        ts = getController().getQueryStart();

        return dataTypes;
    }

    @Override
    protected IndexedQualifiedValue readNextFromSource() throws Exception {
        IndexedQualifiedValue nextVal = null;

        do {
            // Checked on every iteration, so no value is generated at or after the query end, and
            // null tells the caller the data is exhausted.
            if (ts >= getController().getQueryEnd()) {
                return null;
            }

            PathGenerator pg = gens.get(curGen++);
            // A value of zero or less means this generator's next sample is at or before the
            // cursor and is due now.
            long msUntilNext = pg.untilNext(ts);


            // A generator that is not due is skipped, except on the first pass when boundary
            // values are requested; then every column emits at the query start regardless of
            // alignment.
            if (msUntilNext > 0 && (!first || !shouldReadBoundaryValues())) {
                wait = Math.min(wait, msUntilNext);
            }
            else {
                nextVal = pg.generate(ts);
                pubCount++;
            }

            // End of a pass: the cursor moves only after every generator has been visited at the
            // current ts, so all due columns are emitted for one instant before time advances.
            if (curGen == gens.size()) {
                curGen = 0;
                first = false;
                // A non-positive wait, such as the initial 0, would stall the cursor, so the
                // finest resolution is used instead.
                if (wait <= 0) {
                    wait = gens.get(0).getResolution();
                }
                ts += wait;
            }
        }
        while (nextVal == null);

        return nextVal;
    }

    @Override
    protected void closeRead() {
        LOGGER.debugf("Finished query in %s, published %d results", FormatUtil.formatDurationSince(opStart), pubCount);
    }

    /**
     * Wraps a generator with its column index and remembers the last time it produced, so the same
     * aligned step is not emitted twice.
     */
    protected static class PathGenerator implements Comparable<PathGenerator> {
        String path;
        Generator generator;
        int index = 0;

        /**
         * Cursor time of the last generate call, not the aligned sample time; 0 until the first
         * value.
         */
        long lastGen = 0;

        public PathGenerator(int index, String path) {
            this.index = index;
            this.path = path;
            generator = Generator.fromString(path);
        }

        public int getIndex() {
            return index;
        }

        public long getResolution() {
            return generator.getResolution();
        }

        /**
         * Example with period 60000 and resolution 1000, lastGen 3000, ts 3200: aligned is 3000,
         * not after lastGen, so it becomes 4000 and 800 ms remain. With lastGen 0 and ts 2500,
         * aligned 2000 gives -500, so the sample is due.
         */
        public long untilNext(long ts) {
            long aligned = generator.alignTimestamp(ts);
            if (aligned <= lastGen) {
                aligned = lastGen + getResolution();
            }
            return (aligned - ts);
        }

        public IndexedQualifiedValue generate(long ts) {
            this.lastGen = ts;
            QualifiedValue v = generator.generate(ts);
            return new IndexedQualifiedValue(index, v);
        }

        /**
         * Orders by resolution only, so generators with equal resolution compare as equal.
         */
        @Override
        public int compareTo(@NotNull PathGenerator o) {
            return Long.compare(generator.getResolution(), o.getResolution());
        }
    }

    protected abstract static class Generator {
        long period = 60_000L;
        long amplitude = 100L;
        long resolution = 1000L;

        /**
         * A trailing "ms" means milliseconds; otherwise a final letter d, h, m or s picks the
         * unit; a final digit means seconds. For example "500ms" is 500 times the millisecond
         * multiplier and "30" is 30 seconds. Any other letter throws.
         */
        private static long parseTime(String time) throws IllegalArgumentException {
            if (StringUtils.isBlank(time)) {
                throw new IllegalArgumentException("Invalid blank value.");
            }

            time = time.toLowerCase();
            TimeUnits unit = TimeUnits.SEC;
            char u = time.charAt(time.length() - 1);
            int offset = 0;
            // Tested before the single-letter case; otherwise "500ms" would match 's' and leave
            // "500m" to fail number parsing.
            if (time.endsWith("ms")) {
                unit = TimeUnits.MS;
                offset = 2;
            }
            else if (CharUtils.isAsciiAlpha(u)) {
                offset = 1;
                switch (u) {
                    case 'd':
                        unit = TimeUnits.DAY;
                        break;
                    case 'h':
                        unit = TimeUnits.HOUR;
                        break;
                    case 'm':
                        unit = TimeUnits.MIN;
                        break;
                    case 's':
                        unit = TimeUnits.SEC;
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Unknown time unit designator '%s'", u));

                }
            }

            // Long.parseLong throws NumberFormatException, a subclass of IllegalArgumentException,
            // so bad digits are caught by fromString as well.
            return unit.getMilliMultiplier() * Long.parseLong(time.substring(0, time.length() - offset));
        }

        /**
         * "sine_10s_20_500ms" gives a Sine with a 10s period, amplitude 20 and 500ms resolution.
         * Missing trailing tokens keep the defaults (60000 ms, 100, 1000 ms), and tokens beyond
         * the fourth are ignored.
         */
        public static Generator fromString(String path) {
            String[] parts = StringUtils.split(path, "_");

            // StringUtils.split drops empty tokens, and a null path gives null parts; a null path
            // or one without tokens falls through to the "undefined" name and so to an error
            // generator.
            Generator gen = func(parts == null || parts.length == 0 ? "undefined" : parts[0]);
            int token = 1;

            if (parts != null) {
                try {
                    if (parts.length > token) {
                        gen.period(parseTime(parts[token]));
                        token++;
                    }

                    if (parts.length > token) {
                        gen.amplitude(Long.parseLong(parts[token]));
                        token++;
                    }

                    if (parts.length > token) {
                        gen.resolution(parseTime(parts[token]));
                        token++;
                    }
                }
                catch (IllegalArgumentException ex) {
                    // token is incremented only after a successful parse, so parts[token] is the
                    // token that failed. The whole generator is replaced, discarding values
                    // already applied.
                    gen = new ErroredGenerator(String.format("Error parsing source '%s', token=%s: %s", path, parts[token], ex));
                }
            }

            return gen;
        }

        /**
         * An unknown name returns an error generator instead of throwing, so one bad column still
         * yields rows of configuration-error quality.
         */
        public static Generator func(String name) {
            switch (name) {
                case "ramp":
                    return new Ramp();
                case "square":
                    return new Square();
                case "sine":
                    return new Sine();
                case "cos":
                    return new Cos();
                case "realistic":
                    return new Realistic();
                default:
                    return new ErroredGenerator(String.format("Specified function '%s' not found", name));
            }
        }

        public long getResolution() {
            return resolution;
        }

        public long getAmplitude() {
            return amplitude;
        }

        public long getPeriod() {
            return period;
        }

        public Generator period(long ms) {
            this.period = ms;
            return this;
        }

        public Generator amplitude(long value) {
            this.amplitude = value;
            return this;
        }

        public Generator resolution(long ms) {
            this.resolution = ms;
            return this;
        }

        protected long alignTimestamp(long ts) {
            // Snap the timestamp down to the nearest resolution step within its period
            long periodMod = ts % getPeriod();
            // Period boundaries are multiples of the period counted from epoch 0. With period
            // 60000 and resolution 1000, ts 125750 has periodMod 5750 and snaps to 125000.
            long resolutionAligned = periodMod - (periodMod % getResolution());
            return ts - periodMod + resolutionAligned;
        }

        public abstract QualifiedValue generate(long ts);
    }

    protected static class ErroredGenerator extends Generator {
        QualityCode errorCode;

        public ErroredGenerator(QualityCode error) {
            this.errorCode = error;
        }

        public ErroredGenerator(String message) {
            this.errorCode = QualityCode.Error_Configuration.derive(message);
        }

        @Override
        public QualifiedValue generate(long ts) {
            // The null value carries the configuration error as its quality, timestamped at the
            // aligned step like the numeric generators.
            return new BasicQualifiedValue(null, errorCode, new Date(alignTimestamp(ts)));
        }
    }

    protected abstract static class AbstractNumericGenerator extends Generator {
        @Override
        public QualifiedValue generate(long ts) {
            long aligned = alignTimestamp(ts);
            // The offset of the aligned sample within its current period, the only input the
            // waveform functions see.
            long resolutionAligned = aligned % getPeriod();

            // An exact period boundary after epoch 0 is treated as the end of the previous cycle.
            // For a ramp with amplitude 100 and period 60000, aligned time 120000 gives 100, not
            // 0.
            if (resolutionAligned == 0 && ts > 0) {
                resolutionAligned = getPeriod();
            }

            return new BasicQualifiedValue(generateInternal(resolutionAligned), QualityCode.Good, new Date(aligned));
        }

        protected abstract Double generateInternal(long resolutionAlignedTS);
    }

    protected static class Ramp extends AbstractNumericGenerator {
        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            // Rises linearly with the offset; with amplitude 100 and period 60000, offset 30000
            // gives 50.
            return (((double) amplitude) / period) * resolutionAlignedTS;
        }

    }

    protected static class Square extends AbstractNumericGenerator {
        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            // Math.round rounds half up, so offsets below half the period give 0 and from half the
            // period on give amplitude. With period 3600000, offset 1800000 rounds 0.5 to 1.
            return (double) amplitude * Math.round((double) resolutionAlignedTS / period);
        }
    }

    protected static class Sine extends AbstractNumericGenerator {
        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            // One full cycle per period; with amplitude 20 and period 10000, offset 2500 gives 20
            // and offset 5000 gives about 0.
            double pct = ((double) resolutionAlignedTS) / period;
            double sine = Math.sin(2.0 * Math.PI * pct);
            return amplitude * sine;
        }
    }

    protected static class Cos extends AbstractNumericGenerator {
        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            double pct = ((double) resolutionAlignedTS) / period;
            // Offset 5000 of a 10000 period gives -amplitude; a boundary offset equal to the
            // period gives +amplitude, the same as offset 0.
            double cos = Math.cos(2.0 * Math.PI * pct);
            return this.amplitude * cos;
        }
    }

    /**
     * Plays back a fixed table, one entry per resolution step, spread evenly over the period;
     * amplitude is not used.
     */
    protected static class Realistic extends AbstractNumericGenerator {
        protected static final int[] DATA = {
                60, 60, 62, 60, 63, 58, 63, 59, 59, 64, 67, 66, 65, 70, 73, 73, 74, 79, 78, 75,
                70, 68, 68, 66, 71, 73, 72, 72, 69, 67, 65, 66, 65, 67, 69, 73, 70, 73, 75, 78,
                83, 81, 81, 81, 82, 82, 86, 90, 89, 90, 87, 82, 86, 82, 85, 81, 84, 86, 89, 91,
                86, 86, 81, 82, 82, 79, 75, 73, 68, 64, 66, 68, 65, 62, 60, 61, 58, 58, 60, 60,
                63, 65, 67, 65, 65, 70, 72, 77, 78, 76, 78, 73, 77, 72, 77, 77, 74, 74, 71, 72,
                75, 72, 76, 73, 71, 75, 70, 67, 72, 69, 64, 63, 61, 62, 58, 56, 53, 53, 56, 51,
                47, 44, 44, 41, 40, 41, 40, 41, 39, 43, 40, 44, 45, 49, 52, 47, 51, 51, 56, 52,
                49, 46, 46, 42, 39, 43, 46, 42, 45, 45, 44, 45, 44, 43, 40, 44, 49, 52, 55, 52,
                57, 56, 52, 55, 59, 58, 63, 68, 65, 61, 65, 66, 67, 66, 69, 64, 67, 69, 64, 59,
                63, 62, 62, 63, 63, 58, 55, 56, 54, 51, 50, 50, 45, 44, 40, 38, 37, 41, 41, 39,
                39, 41, 41, 37, 38, 40, 44, 45, 50, 50, 51, 54, 56, 55, 58, 63, 63, 62, 62, 63,
                59, 64, 69, 67, 64, 69, 66, 67, 66, 65, 61, 65, 68, 63, 58, 59, 55, 52, 56, 57,
                52, 55, 52, 49, 44, 40, 43, 44, 45, 44, 45, 45, 42, 46, 43, 39, 42, 46, 46, 49,
                52, 56, 51, 51, 47, 52, 49, 45, 44, 40, 43, 39, 41, 40, 41, 40, 41, 44, 44, 47,
                51, 56, 53, 53, 56, 58, 62, 61, 63, 64, 69, 72, 67, 70, 75, 71, 73, 76, 72, 75,
                72, 71, 74, 74, 77, 77, 72, 77, 73, 78, 76, 78, 77, 72, 70, 65, 65, 67, 65, 63,
                60, 60, 58, 58, 61, 60, 62, 65, 68, 66, 64, 68, 73, 75, 79, 82, 82, 81, 86, 86,
                91, 89, 86, 84, 81, 85, 82, 86, 82, 87, 90, 89, 90, 86, 82, 82, 81, 81, 81, 83,
                78, 75, 73, 70, 73, 69, 67, 65, 66, 65, 67, 69, 72, 72, 73, 71, 66, 68, 68, 70,
                75, 78, 79, 74, 73, 73, 70, 65, 66, 67, 64, 59, 59, 63, 58, 63, 60, 62, 60, 60
        };

        public Realistic() {
            // Runs the override once after field initialisation so the default 60000 ms period
            // also derives its resolution from the table length.
            period(period);
        }

        @Override
        public Generator period(long ms) {
            // A period shorter than the table is raised to the table length so the derived
            // resolution is at least 1 ms.
            ms = Math.max(ms, DATA.length);
            // Floor division; when the period is not a multiple of the table length, the remainder
            // is lost from the step size.
            resolution = Math.floorDiv(ms, DATA.length);
            return super.period(ms);
        }

        @Override
        public Generator resolution(long ms) {
            // The requested resolution is discarded so the step always stays tied to the period
            // set above.
            return this;
        }

        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            double rts = resolutionAlignedTS;
            double p = getPeriod();

            double pct = rts / p;
            double dndx = DATA.length * pct;
            // The index rounds to the nearest entry; a boundary offset equal to the period rounds
            // to DATA.length and the modulo wraps it to entry 0.
            int index = (int) Math.round(dndx) % DATA.length;

            return (double) DATA[index];
        }
    }
}
