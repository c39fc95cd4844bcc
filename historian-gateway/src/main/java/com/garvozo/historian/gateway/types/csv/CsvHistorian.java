/*
 * Serves historical point queries from one CSV file whose header row names the columns and must
 * include a timestamp column (t_stamp, tstamp or timestamp, in any case). The historian builds a
 * single inner query engine at construction. A browse reads only the header and lists every column
 * after the first as a tag. A raw query reopens the file, maps each requested tag to a column,
 * then streams the rows in file order, turning each cell into a double point through publishRow
 * and getRawPoint. Each browse or query opens its own reader, and the historian's fields keep only
 * the File and settings, never data read from it.
 */
package com.garvozo.historian.gateway.types.csv;

import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.api.AbstractHistorian;
import com.garvozo.historian.gateway.api.query.AbstractQueryEngine;
import com.garvozo.historian.gateway.api.query.HistoricalNode;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.query.browsing.BrowsePublisher;
import com.garvozo.historian.gateway.api.query.processor.DefaultProcessingContext;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.historian.gateway.types.csv.config.CsvHistorianSettings;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.csv.CSVReader;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class CsvHistorian extends AbstractHistorian<CsvHistorianSettings> {

    private final QueryEngine queryEngine;
    /**
     * Null when the configured path is blank; getStatus then reports ERRORED and getReader returns
     * null, which browse and query turn into an IllegalStateException.
     */
    private final File dataFile;
    /**
     * When set, row timestamps are shifted so that the file's first timestamped row lands one
     * millisecond before the query start (see doQueryRaw).
     */
    private final boolean relativeTimestamp;

    public CsvHistorian(GatewayContext context, String name, CsvHistorianSettings settings) {
        super(context, name);

        queryEngine = new CsvQueryEngine();
        relativeTimestamp = settings.getRelativeTimestamps();

        String filePath = settings.getFilePath();

        if (!StringUtils.isBlank(filePath)) {
            dataFile = new File(filePath);
        } else {
            dataFile = null;
        }
    }

    /**
     * The "tag" component is matched case-insensitively against header names; a blank value at
     * browse time means the root.
     */
    private static String getPathIdentifier(QualifiedPath path) {
        return path.getPathComponent("tag");
    }

    @Override
    public ProfileStatus getStatus() {
        // Existence is checked on every call, so a file created or deleted later changes the
        // reported status.
        return dataFile != null && dataFile.exists() ? ProfileStatus.RUNNING : ProfileStatus.ERRORED;
    }

    @Override
    public Optional<QueryEngine> getQueryEngine() {
        return Optional.of(queryEngine);
    }

    /**
     * Opens a fresh reader on each call; callers close it through try-with-resources, which skips
     * a null resource, and then reject the null themselves.
     */
    private CSVReader getReader() throws Exception {
        return dataFile == null ? null : new CSVReader(new BufferedReader(new FileReader(dataFile)));
    }

    /**
     * pathCsvIndex[i] holds the column for keys.get(i), or -1 for tags without a column; those are
     * skipped because the processing context already marked them Bad_NotFound. A row shorter than
     * the header gives a null cell, which is published as a Good point with no value. Returns the
     * number of points handed to the processor.
     */
    protected int publishRow(List<RawQueryKey> keys, String[] row, Date ts, int[] pathCsvIndex, RawPointProcessor processor) {
        int publishedCount = 0;

        for (int i = 0; i < pathCsvIndex.length; i++) {
            int csv = pathCsvIndex[i];
            if (csv >= 0) {
                RawQueryKey key = keys.get(i);

                AtomicPoint<?> dataPoint = getRawPoint(csv < row.length ? row[csv] : null, ts, key.source());
                logger.tracef("Handling %s = %s", i, dataPoint);
                processor.onPointAvailable(key, dataPoint);
                publishedCount++;
            }
        }

        return publishedCount;
    }

    /**
     * Returns null instead of throwing for unparseable text, so the query loop skips rows whose
     * timestamp can't be read.
     */
    protected Date getTimestamp(String ts) {
        Date timestamp;
        try {
            timestamp = TypeUtilities.toDate(ts);
        } catch (Exception e) {
            logger.debugf("Error parsing timestamp '%s'", ts, e);
            timestamp = null;
        }
        return timestamp;
    }

    protected AtomicPoint<?> getRawPoint(String v, Date ts, QualifiedPath source) {
        AtomicPoint<?> result;
        try {
            Double doubleValue = StringUtils.isBlank(v) ? null : TypeUtilities.toDouble(v);
            result = DataPointFactory.createAtomicPoint(doubleValue, QualityCode.Good, ts.toInstant(), source);
        } catch (Exception e) {
            logger.debugf("Error parsing value '%s' or timestamp '%s'", v, ts, e);
            result = DataPointFactory.createNullPoint(source, QualityCode.Error_TypeConversion, ts.toInstant());
        }
        return result;
    }

    /**
     * Borrows the outer historian's context, name, logger and path adapter, and reads the file
     * through getReader.
     */
    private class CsvQueryEngine extends AbstractQueryEngine {

        public CsvQueryEngine() {
            super(CsvHistorian.this.context,
                    CsvHistorian.this.historianName,
                    CsvHistorian.this.logger.createSubLogger(QueryEngine.class),
                    CsvHistorian.this.getPathAdapter());
        }

        @Override
        protected boolean isEngineUnavailable() {
            // Always reports available, even when the file is missing; failures appear only when a
            // browse or query tries to open the file.
            return false;
        }

        @Override
        protected void doBrowse(QualifiedPath root, BrowseFilter filter, BrowsePublisher results) {
            String rootTag = getPathIdentifier(root);

            // Only a root browse (no tag component) lists anything; browsing below a tag returns
            // no nodes because the file is flat.
            if (StringUtils.isBlank(rootTag)) {
                try (CSVReader reader = getReader()) {
                    if (reader == null) {
                        throw new IllegalStateException("Could not read CSV file.");
                    }

                    // Skipping the first header cell assumes the file starts with its timestamp
                    // column; every other column, including any later timestamp-named one, is
                    // listed as a tag.
                    Arrays.stream(reader.readNext())
                            .skip(1)
                            .forEach(t -> results.newNode("tag", t).add());
                } catch (Exception e) {
                    // Errors are only logged, so the caller gets an empty or partial browse
                    // instead of an exception.
                    logger.errorf("Error trying to browse CSV", e);
                }
            }
        }

        @Override
        protected Optional<Integer> doQueryRaw(RawQueryOptions options, RawPointProcessor processor) {
            try {
                // tags keeps the order of getQueryKeys(), so index i in tags, pathCsvIndex and
                // definitions always refers to the same key.
                List<String> tags = options.getQueryKeys().stream()
                        .map(d -> CsvHistorian.getPathIdentifier(d.source()))
                        .collect(Collectors.toList());

                Optional<TimeRange> timeRange = options.getTimeRange();

                // The range checks below need both bounds, so a query without a time range is
                // rejected with Bad_Unsupported.
                if (timeRange.isEmpty()) {
                    processor.onError(QualityCode.Bad_Unsupported);
                    return Optional.empty();
                }

                long startTime = timeRange.get().startTime().toEpochMilli();
                long endTime = timeRange.get().endTime().toEpochMilli();
                boolean includeBounds = timeRange.get().includeBounds();
                int publishedCount = 0;

                logger.debugf(
                        "Starting raw csv query (%s->%s), includeBounds=%s, relativeTime=%s, paths=%s",
                        startTime,
                        endTime,
                        includeBounds,
                        relativeTimestamp,
                        tags);

                try (CSVReader reader = getReader()) {
                    if (reader == null) {
                        throw new IllegalStateException("Could not read CSV file.");
                    }
                    String[] header = reader.readNext();

                    logger.tracef("Loaded header row: %s", Arrays.toString(header));

                    int timestampCol = -1;
                    HashMap<String, Integer> pathMap = new HashMap<>();

                    // Names are stored lowercased, so tag lookups are case-insensitive. A repeated
                    // name maps to its last column, and when several timestamp names appear, the
                    // last one is used as the timestamp column.
                    if (header != null) {
                        for (int i = 0; i < header.length; i++) {
                            if (!StringUtils.isBlank(header[i])) {
                                String colNameLower = StringUtils.lowerCase(header[i]);

                                pathMap.put(colNameLower, i);

                                // identify the timestamp column
                                if ("t_stamp".equalsIgnoreCase(colNameLower) || "tstamp".equalsIgnoreCase(colNameLower) || "timestamp".equalsIgnoreCase(colNameLower)) {
                                    timestampCol = i;
                                }
                            }
                        }

                        // With no timestamp column, no row could be placed in time; the exception
                        // reaches processor.onError through the outer catch.
                        if (timestampCol < 0) {
                            throw new IllegalArgumentException("File does not contain a timestamp column");
                        }
                    }

                    DefaultProcessingContext.Builder<RawQueryKey, DataPointType> contextBuilder = DefaultProcessingContext.builder();

                    int[] pathCsvIndex = new int[tags.size()];

                    for (int i = 0; i < tags.size(); i++) {

                        String col = tags.get(i);
                        // Tags with no matching column keep index -1 and are reported as
                        // Bad_NotFound in the context instead of producing points.
                        Integer csvCol = pathMap.getOrDefault(StringUtils.lowerCase(col), -1);
                        RawQueryKey key = options.getQueryKeys().get(i);

                        if (csvCol < 0) {
                            contextBuilder.addPropertyValue(key, HistorianProperties.QUALITY_CODE, QualityCode.Bad_NotFound);
                        }
                        pathCsvIndex[i] = csvCol;
                    }

                    String[] row = reader.readNext();
                    String[] lastRow = null;
                    Date lastTS = null;
                    Long relativeDelta = null;

                    List<RawQueryKey> definitions = options.getQueryKeys();
                    // The processor is initialized with the per-key properties before any point is
                    // published, and onComplete follows the last one.
                    processor.onInitialize(contextBuilder.build());

                    while (row != null) {
                        // Rows with a missing or unparseable timestamp cell are skipped entirely.
                        Date ts = timestampCol < row.length ? getTimestamp(row[timestampCol]) : null;

                        if (ts != null) {
                            long tsTime = ts.getTime();

                            // Example: with startTime 12:00:00.000 and a first row at 10:00,
                            // relativeDelta is -2h and that row moves to 11:59:59.999, so it
                            // becomes the leading bound; a later row at 10:05 moves to 12:05,
                            // inside the range.
                            if (relativeTimestamp) {
                                if (relativeDelta == null) {
                                    relativeDelta = tsTime - startTime;
                                    tsTime = startTime - 1;
                                } else {
                                    tsTime = tsTime - relativeDelta;
                                }

                                ts = new Date(tsTime);
                            }

                            // Rows in [startTime, endTime) are published. Example: with start 100,
                            // end 200, includeBounds set and rows at 90 and 150, row 90 is
                            // published at its own time, then row 150. If the next row were at
                            // exactly 100 instead, row 90 would be dropped.
                            if ((tsTime >= startTime) && (tsTime < endTime)) {
                                if (includeBounds && (lastRow != null) && (tsTime != startTime)) {
                                    publishedCount += publishRow(definitions, lastRow, lastTS, pathCsvIndex, processor);
                                }
                                // Clearing lastRow means the leading bound is published at most
                                // once, before the first in-range row.
                                lastRow = null;

                                publishedCount += publishRow(definitions, row, ts, pathCsvIndex, processor);
                            } else if (tsTime < startTime) {
                                // Only the latest row before the range is kept as the
                                // leading-bound candidate.
                                lastRow = row;
                                lastTS = ts;
                            } else if (tsTime > endTime && includeBounds) {
                                publishedCount += publishRow(definitions, row, ts, pathCsvIndex, processor);
                                break;
                            }
                        }

                        row = reader.readNext();
                    }

                    logger.debugf("Finished reading csv file. Published count=%d", publishedCount);
                    processor.onComplete();

                    return Optional.of(publishedCount);
                }
            } catch (Exception e) {
                // Any failure, including an unreadable file or a missing timestamp column, goes to
                // the processor, and the query returns no count.
                processor.onError(e);
            }

            return Optional.empty();
        }

        @Override
        protected Map<QualifiedPath, ? extends HistoricalNode> queryForHistoricalNodes(Set<QualifiedPath> sources, @Nullable TimeRange timeRange) {
            // This engine keeps no node metadata, so node queries and lookups return nothing.
            return Map.of();
        }

        @Override
        protected Optional<? extends HistoricalNode> lookupNode(QualifiedPath source) {
            return Optional.empty();
        }
    }
}
