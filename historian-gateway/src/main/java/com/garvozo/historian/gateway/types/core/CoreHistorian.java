package com.garvozo.historian.gateway.types.core;

import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.historian.common.model.options.AggregatedQueryOptions;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.DataPointQueryKey;
import com.garvozo.historian.common.model.options.DataPointQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryKey;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.api.AbstractHistorian;
import com.garvozo.historian.gateway.api.query.AbstractQueryEngine;
import com.garvozo.historian.gateway.api.query.HistoricalNode;
import com.garvozo.historian.gateway.api.query.HistoricalNodeTree;
import com.garvozo.historian.gateway.api.query.browsing.BrowsePublisher;
import com.garvozo.historian.gateway.api.query.processor.AggregatedPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.AnnotationPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.DataPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.MetadataPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.historian.gateway.api.storage.AbstractStorageEngine;
import com.garvozo.historian.gateway.api.storage.strategy.DebounceBatchConfig;
import com.garvozo.historian.gateway.api.storage.strategy.DebounceStorageStrategy;
import com.garvozo.historian.gateway.types.core.config.CoreHistorianSettings;
import com.garvozo.historian.gateway.types.core.model.CoreHistoricalNode;
import com.garvozo.historian.gateway.types.core.questdb.QuestAggregateFunction;
import com.garvozo.historian.gateway.types.core.questdb.QuestDBServer;
import com.garvozo.historian.gateway.types.core.tables.NodeAnnotations;
import com.garvozo.historian.gateway.types.core.tables.NodeDataPoints;
import com.garvozo.historian.gateway.types.core.tables.NodeDefinitions;
import com.garvozo.historian.gateway.types.core.tables.NodeMetadata;
import com.garvozo.historian.gateway.types.core.tables.QuestDbTableConfiguration;
import com.garvozo.historian.gateway.types.core.tables.QuestDbTableUtils;
import com.garvozo.historian.gateway.types.core.tables.types.PartitionInfo;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDataColumnType;
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTable;
import com.garvozo.historian.gateway.types.core.util.QueryProcessor;
import com.garvozo.historian.gateway.types.core.util.QueryUtils;
import com.garvozo.historian.gateway.types.core.util.SeedResults;
import com.garvozo.historian.gateway.util.ReadWriteLockExecutor;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.historian.HistorianBrowseTraits;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;

import io.questdb.cairo.CairoEngine;
import io.questdb.cairo.TableWriter;
import io.questdb.cairo.TableWriterAPI;
import io.questdb.griffin.SqlException;
import io.questdb.griffin.SqlExecutionContext;
import io.questdb.std.str.Utf8String;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.Nullable;

/**
 * Historian storing node definitions, metadata, datapoints and annotations in QuestDB tables named
 * from the historian name. Definitions are cached in a path tree and a per-id version list. Writes
 * append rows through table writers and update those caches only after commit.
 */
public class CoreHistorian extends AbstractHistorian<CoreHistorianSettings> {

    private static final Gson METADATA_GSON = TagGson.create();
    /**
     * Only datapoints and annotations are pruned or archived. Definitions and metadata stay
     * regardless of age.
     */
    private static final List<QuestDbTable> MAINTENANCE_TABLES = List.of(QuestDbTable.DATAPOINTS, QuestDbTable.ANNOTATIONS);
    private static final int VERIFY_RETRY_MS = 60_000;

    private final CoreHistorianSettings settings;
    /**
     * Stays false until verifyTables succeeds. Until then getStatus reports ERRORED, getTableName
     * throws and maintenance is skipped.
     */
    private boolean tablesVerified = false;

    private final NodeTree nodeTree = new NodeTree();
    /**
     * Node id to every known version of that node, including retired ones, used to match points by
     * timestamp.
     */
    private final Map<UUID, NodeList> nodeIdCache = new ConcurrentHashMap<>();

    private CairoEngine cairoEngine;

    private final QueryEngine queryEngine;
    private final StorageEngine storageEngine;
    private final Map<QuestDbTable, String> tableNames = new EnumMap<>(QuestDbTable.class);

    /**
     * The write lock covers startup, shutdown and table renames. Queries and storage take the read
     * lock, so table names cannot change under them.
     */
    private final ReadWriteLockExecutor dataOperationsConfigLock = new ReadWriteLockExecutor();

    @Nullable
    private ScheduledExecutorService maintenanceScheduler;

    public CoreHistorian(GatewayContext context, String historianName, CoreHistorianSettings settings) {
        super(context, historianName);
        this.settings = settings;
        this.queryEngine = new QueryEngine();
        this.storageEngine = new StorageEngine();
    }

    @Override
    public void onStartup() throws Exception {
        // Starting twice throws. Maintenance is scheduled even if verification failed and is
        // waiting for its retry.
        dataOperationsConfigLock.withWriteLock(() -> {
            if (cairoEngine != null) {
                throw new IllegalStateException("Historian has already been started.");
            }
            cairoEngine = QuestDBServer.getInstance().getCoreEngine();

            verifyTablesAndLoadCache();

            setupMaintenanceScheduler();
        });
    }

    @Override
    public void onShutdown() {
        // The scheduler is stopped before the storage engine flushes, so no maintenance task runs
        // against tables during shutdown.
        shutdownMaintenanceScheduler();
        dataOperationsConfigLock.withWriteLock(() -> {
            storageEngine.prepareForShutdown();
        });
    }

    @Override
    public ProfileStatus getStatus() {
        // Needs start, an engine and verified tables all at once. The query and storage engines
        // report unavailable otherwise.
        return started && cairoEngine != null && tablesVerified ? ProfileStatus.RUNNING : ProfileStatus.ERRORED;
    }

    @Override
    public String getName() {
        return dataOperationsConfigLock.withReadLock(super::getName);
    }

    @Override
    public Optional<com.garvozo.historian.gateway.api.query.QueryEngine> getQueryEngine() {
        return started && cairoEngine != null ? Optional.ofNullable(queryEngine) : Optional.empty();
    }

    @Override
    public Optional<com.garvozo.historian.gateway.api.storage.StorageEngine> getStorageEngine() {
        return started && cairoEngine != null ? Optional.ofNullable(storageEngine) : Optional.empty();
    }

    @Override
    public boolean handleNameChange(String newName) {
        return dataOperationsConfigLock.withWriteLock(() -> {
            if (cairoEngine == null) {
                logger.debug("Skipping name change - engine is null.");
                return false; // Not initialized yet
            }

            try (var executionContext = QueryUtils.createExecutionContext(cairoEngine, false)) {
                // Each rename updates tableNames right away. A failure partway leaves the earlier
                // tables renamed while historianName keeps the old value.
                for (QuestDbTable table : QuestDbTable.values()) {
                    String oldTableName = getTableName(table);
                    String newTableName = QuestDbTableUtils.getSanitizedTableName(newName, table.getTableName());
                    String renameQuery = String.format("RENAME TABLE '%s' TO '%s'", oldTableName, newTableName);
                    cairoEngine.execute(renameQuery, executionContext);
                    tableNames.put(table, newTableName);
                }
                this.historianName = newName; // Update the field in the parent class
                return true;
            } catch (SqlException e) {
                logger.errorf("Error renaming tables: %s", e.getMessage());
                return false;
            }
        });
    }

    private Optional<CoreHistoricalNode> findNode(QualifiedPath source) {
        var normalizedQualifiedPath = transformPath(source);
        return Optional.ofNullable(nodeTree.get(normalizedQualifiedPath));
    }

    private void updateNodeCaches(CoreHistoricalNode node) {
        // Precedence matters here: && binds tighter than ||. A node is registered when none is
        // cached, when the cached one is retired and the new one was created later, or whenever
        // the new node is not retired. A retired node arriving after an active one therefore
        // leaves the tree unchanged.
        var existingNode = findNode(node.source()).orElse(null);

        // async requests will insert nodes at any point in time, so just check to see if this is older than what's current
        // if no node is registered, use the new node, otherwise check if new node is more recent
        boolean shouldRegister = existingNode == null ||
                existingNode.retiredTime().isPresent() && node.createdTime().isAfter(existingNode.createdTime()) ||
                node.retiredTime().isEmpty();

        if (shouldRegister) {
            nodeTree.registerNode(node);
            logger.tracef("Cache has been updated with new node: %s", node);
        } else {
            logger.tracef("Skipped registering node (did not meet criteria): %s", node);
        }

        // Every node is added to the id cache, registered in the tree or not, so older and retired
        // versions stay findable by node id. NodeList ignores an exact duplicate.
        nodeIdCache.computeIfAbsent(node.nodeId(), k -> new NodeList())
                   .add(node);
    }

    /**
     * On failure a retry is scheduled after VERIFY_RETRY_MS and the cache stays unloaded. The
     * retry runs from the execution manager, not under the data lock.
     */
    public void verifyTablesAndLoadCache() {
        if (tablesVerified) {
            logger.debugf("Tables already verified for historian '%s'.", historianName);
            return;
        }

        logger.debugf("Ensuring tables exist for historian '%s'.", historianName);
        try {
            verifyTables();
            tablesVerified = true;
        } catch (Exception e) {
            logger.errorf("Error verifying tables for historian '%s'. Will retry in 60 seconds.", historianName, e);
            context.getExecutionManager().executeOnce(this::verifyTablesAndLoadCache, VERIFY_RETRY_MS);
            return;
        }

        // The latest nodes are loaded only after all tables are verified, since the load query
        // needs their names.
        loadLatestCache();
    }

    private void verifyTables() throws SqlException {
        var tableConfigurations = QuestDbTableUtils.getTableConfigurations(
                historianName,
                settings.getPartitionInterval(),
                settings.getDataDeduplication()
        );

        try (var executionContext = QueryUtils.createExecutionContext(cairoEngine, false)) {
            for (QuestDbTableConfiguration tableConfiguration : tableConfigurations) {
                verifyTable(tableConfiguration, executionContext);
            }
        }
    }

    private void verifyTable(QuestDbTableConfiguration tableConfiguration, SqlExecutionContext executionContext) throws SqlException {
        // Execute the creation query first
        cairoEngine.execute(tableConfiguration.generateCreateTableQuery(), executionContext);

        // Check if dedup needs to be enabled and issue the ALTER separately
        boolean isDedupEnabled = getTableDedupValue(tableConfiguration.tableName(), executionContext);
        // Deduplication is compared with the setting on every start, so a changed setting is
        // applied to an existing table with a separate ALTER.
        if (isDedupEnabled != tableConfiguration.dedupEnabled()) {
            Optional<String> alterQuery = tableConfiguration.generateDedupAlterQuery();
            if (alterQuery.isPresent()) {
                cairoEngine.execute(alterQuery.get(), executionContext);
            }
        }

        // The verified name is recorded per table type, and getTableName resolves every later
        // query and writer through it.
        tableNames.put(tableConfiguration.tableType(), tableConfiguration.tableName());
        logger.debugf("Created/verified table '%s'.", tableConfiguration.tableName());
    }

    private boolean getTableDedupValue(String tableName, SqlExecutionContext executionContext) throws SqlException {
        try (var compiler = cairoEngine.getSqlCompiler()) {
            String query = "tables() WHERE table_name = '%s'".formatted(tableName);
            try (var cursorFactory = compiler.compile(query, executionContext).getRecordCursorFactory();
                 var cursor = cursorFactory.getCursor(executionContext)) {
                if (cursor.hasNext()) {
                    // Column 8 of tables() is read as the dedup flag. A table missing after its
                    // create query throws below.
                    return cursor.getRecord().getBool(8);
                }
            }
        }
        throw new IllegalStateException("Table does not exist: " + tableName);
    }

    public String getTableName(QuestDbTable tableType) {
        if (!tablesVerified) {
            throw new IllegalStateException("Tables not yet verified");
        }

        return Optional.ofNullable(tableNames.get(tableType))
                .orElseThrow(() -> new IllegalStateException("Table name not configured for type: " + tableType));
    }

    /**
     * Errors are logged and swallowed. The historian then runs with an empty or partial cache,
     * rebuilt only as nodes are written or queried.
     */
    private void loadLatestCache() {
        String definitionsTableName = getTableName(QuestDbTable.DEFINITIONS);
        String metadataTableName = getTableName(QuestDbTable.METADATA);

        try (var compiler = cairoEngine.getSqlCompiler()) {
            String query = NodeDefinitions.browseLatestWithMetadata(
                    definitionsTableName,
                    metadataTableName
            );
            try (var executionContext = QueryUtils.createExecutionContext(cairoEngine, true);
                 var cursorFactory = compiler.compile(query, executionContext).getRecordCursorFactory();
                 var cursor = cursorFactory.getCursor(executionContext)) {

                var cursorRecord = cursor.getRecord();
                while (cursor.hasNext()) {
                    var historicalNode = createHistoricalNode(cursorRecord);
                    updateNodeCaches(historicalNode);
                }
            }
        } catch (Exception e) {
            // Status is not changed on this failure.
            logger.error("Error loading latest cache.", e);
        }
    }

    /**
     * Retrieves information about table partitions from a specified database table.
     *
     * @param tableName The name of the table to get partition information for
     * @return List of PartitionInfo objects containing metadata about each partition
     */
    public List<PartitionInfo> getPartitions(String tableName) {
        var partitions = new ArrayList<PartitionInfo>();

        try (var compiler = cairoEngine.getSqlCompiler()) {
            String query = "table_partitions('" + tableName + "')";
            try (var executionContext = QueryUtils.createExecutionContext(cairoEngine, false);
                 var cursorFactory = compiler.compile(query, executionContext).getRecordCursorFactory();
                 var cursor = cursorFactory.getCursor(executionContext)) {

                var cursorRecord = cursor.getRecord();
                while (cursor.hasNext()) {
                    partitions.add(getPartitionFromRecord(tableName, cursorRecord));
                }
            }
        } catch (Exception e) {
            logger.error("Error getting partition info.", e);
        }
        return partitions;
    }

    /**
     * Reads table_partitions() columns by index. Null timestamps (Long.MIN_VALUE) become EPOCH for
     * the minimum and MAX for the maximum.
     */
    PartitionInfo getPartitionFromRecord(String tableName, io.questdb.cairo.sql.Record rec) {
        int partitionIndex = rec.getInt(0);
        var partitionName = Objects.requireNonNullElse(rec.getStrA(2), "").toString();
        var minTimestamp = rec.getTimestamp(3) == Long.MIN_VALUE ? Instant.EPOCH : convertFromMicros(rec.getTimestamp(3));
        var maxTimestamp = rec.getTimestamp(4) == Long.MIN_VALUE ? Instant.MAX : convertFromMicros(rec.getTimestamp(4));
        var rowCount = rec.getLong(5);
        // Integer division rounds down to whole mebibytes: 5_500_000 bytes gives 5, and anything
        // under 1_048_576 gives 0.
        var diskSize = (rec.getLong(6) / 1024 / 1024);
        boolean active = rec.getBool(9);
        boolean attached = rec.getBool(10);

        return PartitionInfo.builder()
                .partitionIndex(partitionIndex)
                .table(tableName)
                .name(partitionName)
                .minTimestamp(minTimestamp)
                .maxTimestamp(maxTimestamp)
                .numRows(rowCount)
                .diskSizeMb(diskSize)
                .active(active)
                .attached(attached)
                .build();
    }

    private CoreHistoricalNode createHistoricalNode(io.questdb.cairo.sql.Record row) {
        return createHistoricalNode(row, true);
    }

    /**
     * Column order must match the definitions layout: id, path, type byte, created, retired. With
     * metadata, column 5 is skipped and columns 6 and 7 hold the metadata JSON and its timestamp.
     */
    private CoreHistoricalNode createHistoricalNode(io.questdb.cairo.sql.Record row, boolean includeMetadata) {
        int i = 0;
        UUID nodeId = UUID.fromString(row.getSymA(i++).toString());
        var utfSink = row.getVarcharA(i++);
        QualifiedPath path = utfSink == null ? null : QualifiedPath.parseSafe(utfSink.toString());
        // A negative byte means no data type, matching the -1 written by appendDefinitionRow.
        int dataTypeInt = row.getByte(i++);
        DataType datatype = dataTypeInt < 0 ? null : DataType.fromIntValue(dataTypeInt);
        // i has already advanced, so i - 1 re-reads the same column. A null created time maps to
        // the epoch, a null retired time to not retired.
        Instant createdTime = row.getTimestamp(i++) == Long.MIN_VALUE ? Instant.EPOCH : convertFromMicros(row.getTimestamp(i - 1));
        Instant retiredTime = row.getTimestamp(i++) == Long.MIN_VALUE ? null : convertFromMicros(row.getTimestamp(i - 1));

        MetadataPoint metadataPoint = null;
        if (includeMetadata) {
            // try to get metadata
            i++;

            // No metadata JSON means the node has no metadata point, and the metadata timestamp is
            // not read.
            utfSink = row.getVarcharA(i);
            if (utfSink != null) {
                // Get the properties object
                var metaProperties = METADATA_GSON.fromJson(utfSink.toString(), PropertySet.class);

                i++;
                var metaTimestamp = row.getTimestamp(i) == Long.MIN_VALUE ? Instant.EPOCH : convertFromMicros(row.getTimestamp(i));

                // Build the final metadata point
                metadataPoint = MetadataPoint.builder()
                                             .timestamp(metaTimestamp)
                                             .values(metaProperties)
                                             .source(path)
                                             .build();
            }
        }

        return CoreHistoricalNode.newBuilder()
                                 .source(path)
                                 .dataType(datatype)
                                 .createdTime(createdTime)
                                 .retiredTime(retiredTime)
                                 .metadata(metadataPoint)
                                 .nodeId(nodeId)
                                 .build();
    }

    private void shutdownMaintenanceScheduler() {
        if (maintenanceScheduler == null) {
            logger.debug("Skipping maintenance scheduler shutdown - not initialized.");
            return;
        }

        logger.debug("Shutting down maintenance scheduler.");
        maintenanceScheduler.shutdown();
        try {
            // Waits up to 10 seconds for running tasks, including a pending archive job, before
            // forcing termination.
            if (!maintenanceScheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warnf("Timeout elapsed while awaiting maintenance task completion. Forcing scheduler shutdown.");
                maintenanceScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            logger.errorf("Interrupted while shutting down maintenance scheduler.", e);
            maintenanceScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void setupMaintenanceScheduler() {
        var maintenanceSettings = settings.getMaintenanceSettings();
        var maintenanceStrategy = maintenanceSettings.getStrategy();
        if (maintenanceStrategy == CoreHistorianSettings.MaintenanceSettings.Strategy.NONE) {
            logger.debug("Data maintenance disabled - no strategy configured");
            return;
        }

        // A single thread runs maintenance and the delayed archive jobs in order, never
        // concurrently.
        maintenanceScheduler = Executors.newSingleThreadScheduledExecutor(
                TPC.newThreadFactory(historianName.toLowerCase() + "-maintenance", "historian"));

        // register maintenance time period to align with partition interval
        // For example, if partitioned by hour, run every hour
        // if partitioned by day or longer, run at midnight every day
        long initialDelay;
        long interval;
        var partitionUnit = settings.getPartitionInterval();
        var now = LocalDateTime.now();
        // The first run aligns to the next local hour or midnight. Example for HOUR at 10:17:30:
        // delay to 11:00 is 2_550_000 ms, then every 3_600_000 ms. DAY or longer at 22:00: delay
        // 7_200_000 ms, then every 86_400_000 ms. These switches have no default, so a new
        // partition unit will not compile until it is handled.
        initialDelay = switch (partitionUnit) {
            case HOUR -> Duration.between(now, now.plusHours(1).truncatedTo(ChronoUnit.HOURS)).toMillis();
            case DAY, WEEK, MONTH, YEAR ->
                    Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).toMillis();
        };
        interval = switch (partitionUnit) {
            case HOUR -> Duration.ofHours(1).toMillis();
            case DAY, WEEK, MONTH, YEAR -> Duration.ofDays(1).toMillis();
        };

        maintenanceScheduler.scheduleAtFixedRate(
                this::performMaintenance,
                initialDelay,
                interval,
                TimeUnit.MILLISECONDS
        );

        logger.debugf("Scheduled %s maintenance task with maintenance age: %d %s(s)",
                maintenanceStrategy, maintenanceSettings.getMaintenanceAge(), maintenanceSettings.getMaintenanceAgeUnits().name());
    }

    private void performMaintenance() {
        if (!tablesVerified) {
            logger.debug("Tables not verified. Skipping maintenance.");
            return;
        }

        // Each table is maintained independently, so a failure listing one table's partitions does
        // not stop the other.
        MAINTENANCE_TABLES.forEach(this::performMaintenance);
    }

    private void performMaintenance(QuestDbTable table) {
        var partitionsToMaintain = getPartitionsToMaintain(table);
        if (partitionsToMaintain.isEmpty()) {
            logger.debug("No partitions eligible for maintenance.");
            return;
        }

        // Delegate to appropriate maintenance method based on strategy
        CoreHistorianSettings.MaintenanceSettings maintenanceSettings = settings.getMaintenanceSettings();
        switch (maintenanceSettings.getStrategy()) {
            case PRUNE -> prunePartitions(table, partitionsToMaintain);
            case ARCHIVE -> archivePartitions(table, partitionsToMaintain);
            case NONE -> logger.debug("No maintenance strategy configured");
            default -> throw new IllegalArgumentException("Unsupported maintenance strategy");
        }
    }

    /**
     * Returns list of partitions that can be maintained
     */
    private List<PartitionInfo> getPartitionsToMaintain(QuestDbTable table) {
        var partitions = new ArrayList<PartitionInfo>();

        try (var compiler = cairoEngine.getSqlCompiler()) {
            // Only detached-free partitions qualify: inactive, attached, ended by now, and at
            // least the configured age old in the configured unit. Example: age 30 in days selects
            // partitions whose latest row is 30 or more days before now.
            String queryString = "table_partitions('%s') WHERE NOT active AND attached AND maxTimestamp <= now() AND datediff('%c', maxTimestamp, now()) >= %d".formatted(
                    getTableName(table), settings.getMaintenanceSettings().getMaintenanceAgeUnits().getPeriod(),
                    settings.getMaintenanceSettings().getMaintenanceAge());
            try (var executionContext = QueryUtils.createExecutionContext(cairoEngine, false);
                 var cursorFactory = compiler.compile(queryString, executionContext).getRecordCursorFactory();
                 var cursor = cursorFactory.getCursor(executionContext)) {

                var cursorRecord = cursor.getRecord();
                while (cursor.hasNext()) {
                    // Any listing error returns the partitions found so far, possibly none, and
                    // the caller then does nothing.
                    var partition = getPartitionFromRecord(getTableName(table), cursorRecord);
                    logger.debugf("Found partition for maintenance: %s (minTimestamp=%s, maxTimestamp=%s, numRows=%d)",
                            partition.name(), partition.minTimestamp().toString(), partition.maxTimestamp().toString(), partition.numRows());
                    partitions.add(partition);
                }
            }
        } catch (Exception e) {
            logger.error("Error getting partition info for maintenance.", e);
        }
        return partitions;
    }

    /**
     * Removes partitions from the database
     */
    private void prunePartitions(QuestDbTable table, List<PartitionInfo> partitions) {
        logger.debugf("Pruning %d partitions", partitions.size());

        // Pruning holds the read lock so the table cannot be renamed while its partitions are
        // dropped.
        dataOperationsConfigLock.withReadLock(() -> {
            try (var sqlContext = QueryUtils.createExecutionContext(cairoEngine, false)) {
                cairoEngine.execute(NodeDataPoints.prunePartitionsQuery(getTableName(table), partitions), sqlContext);
                logger.debugf("Successfully pruned %d partitions", partitions.size());
            } catch (SqlException e) {
                logger.error("Error pruning partitions", e);
            }
        });
    }

    /**
     * Archives partitions to zip files and removes them from the database
     */
    private void archivePartitions(QuestDbTable table, List<PartitionInfo> partitions) {
        if (partitions.isEmpty()) {
            logger.debug("No partitions to archive");
            return;
        }

        logger.debugf("Archiving %d partitions", partitions.size());

        // First detach partitions from QuestDB
        try {
            // Partitions are detached first. If detaching fails, no files are zipped or deleted.
            detachPartitions(table, partitions);
        } catch (Exception e) {
            logger.errorf("Failed to detach partitions", e);
            return;
        }

        if (maintenanceScheduler == null) {
            throw new IllegalStateException("Maintenance scheduler is null");
        }
        // Zipping runs 10 seconds later on the maintenance thread, after the current maintenance
        // run has finished.
        maintenanceScheduler.schedule(() -> archivePartitions(partitions), 10, TimeUnit.SECONDS);
    }

    private void archivePartitions(List<PartitionInfo> partitions) {
        Path archiveDirectoryPath = Path.of(settings.getMaintenanceSettings().getDirectory());
        
        try {
            Files.createDirectories(archiveDirectoryPath);
        } catch (IOException e) {
            logger.errorf("Failed to create archive directory: %s", archiveDirectoryPath, e);
            return;
        }

        try {
            // The first partition that fails stops the loop. Partitions after it stay detached and
            // unarchived on disk.
            for (PartitionInfo partition : partitions) {
                logger.tracef("Archiving partition: %s", partition);
                archivePartition(partition, archiveDirectoryPath);
            }
        } catch (Exception e) {
            logger.errorf("Failed to archive partitions", e);
            return;
        }

        logger.debugf("Successfully archived %d partitions to %s", partitions.size(), archiveDirectoryPath);
    }

    private void detachPartitions(QuestDbTable table, List<PartitionInfo> partitions) throws SqlException {
        dataOperationsConfigLock.withReadLock(() -> {
            try (var sqlContext = QueryUtils.createExecutionContext(cairoEngine, false)) {
                cairoEngine.execute(NodeDataPoints.detachPartitionsQuery(getTableName(table), partitions), sqlContext);
                logger.debugf("Detached %d partitions", partitions.size());
            }
        });
    }

    /**
     * Archives a single partition to a zip file
     */
    private void archivePartition(PartitionInfo partition, Path archiveDir) throws IOException {
        // Get partition directory
        Path partitionDir = getPartitionDirectory(partition);

        // Create zip file
        Path archiveFile = archiveDir.resolve(
                "%s_%s.zip".formatted(partition.table(), partition.name()));

        // Zip the partition directory
        zipDirectory(partitionDir, archiveFile);

        // Verify zip file
        verifyArchive(archiveFile);

        // Delete original partition directory
        deleteDirectory(partitionDir);

        // Reaching this line means the zip was written and closed and found to hold at least one
        // entry before the partition directory was deleted. A failure before the delete leaves the
        // directory in place.
        logger.tracef("Archived partition %s to %s", partition.name(), archiveFile);
    }

    /**
     * Creates a zip file from a directory
     */
    private void zipDirectory(Path sourceDir, Path zipFile) throws IOException {
        // Closing the stream writes the zip's central directory, so the archive can be verified
        // only after this method returns.
        try (var zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zipFile)));
             var files = Files.walk(sourceDir)) {

            files.filter(path -> !Files.isDirectory(path))
                 .forEach(path -> {
                     // Entry names are relative to the partition directory, and only regular files
                     // get entries, so empty subdirectories are not recorded.
                     var entry = new ZipEntry(sourceDir.relativize(path).toString());
                     try {
                         zos.putNextEntry(entry);
                         Files.copy(path, zos);
                         zos.closeEntry();
                     } catch (IOException e) {
                         throw new UncheckedIOException(e);
                     }
                 });
        }
    }

    /**
     * Verifies the zip file is valid and contains entries
     */
    @SuppressWarnings("resource")
    private void verifyArchive(Path zipFile) throws IOException {
        // Opening fails on an unreadable zip. An archive with no entries is rejected so the
        // partition directory is not deleted.
        try (var zip = new ZipFile(zipFile.toFile())) {
            if (zip.stream().findAny().isEmpty()) {
                throw new IOException("Archive is empty: " + zipFile);
            }
        }
    }

    /**
     * Recursively deletes a directory
     */
    private void deleteDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        try (var files = Files.walk(directory)) {
            // Reverse order puts deeper paths first, so files and subdirectories are deleted
            // before the directory holding them.
            files.sorted(Comparator.reverseOrder())
                 .forEach(path -> {
                     try {
                         Files.delete(path);
                     } catch (IOException e) {
                         throw new UncheckedIOException(e);
                     }
                 });
        }
    }

    /**
     * Gets the QuestDB partitions directory
     */
    private Path getPartitionDirectory(PartitionInfo partition) throws IOException {
        // Create complete partition directory name
        var detachedSuffix = partition.name().endsWith(".detached") ? "" : ".detached";
        // Detached partitions live on disk under their name plus ".detached". The suffix is added
        // only when the name lacks it.
        var partitionName = partition.name() + detachedSuffix;

        // Get absolute path to QuestDB partition directory
        var tableName = partition.table();
        // Table directories are matched by the "<table>~" prefix under the QuestDB root's db
        // directory. The first match is used.
        var tablePrefix = tableName + "~";

        var databaseDir = QuestDBServer.getRootDirectory().resolve("db");
        try (var directoryStream = Files.newDirectoryStream(databaseDir)) {
            // toRealPath throws if the partition directory does not exist, which aborts archiving
            // of this partition.
            return StreamSupport.stream(directoryStream.spliterator(), false)
                         .filter(path -> path.getFileName().toString().startsWith(tablePrefix) && Files.isDirectory(path))
                         .findFirst()
                         .map(dir -> dir.resolve(partitionName))
                         .orElseThrow(() -> new IOException("Could not find table directory: " + tableName))
                         .toRealPath();
        }
    }


    /**
     * Converts an instant to microseconds at millisecond precision
     */
    private static long convertToMicros(Instant instant) {
        // Sub-millisecond precision is dropped. Example: 1.0000015 s after the epoch becomes 1000
        // ms, which is 1_000_000 µs.
        return TimeUnit.MICROSECONDS.convert(instant.toEpochMilli(), TimeUnit.MILLISECONDS);
    }

    /**
     * Converts microsecond epoch to instant, preserving millisecond precision
     */
    private static Instant convertFromMicros(long micros) {
        // Truncating division. Example: 1_234_567 µs becomes 1234 ms, so a round trip through
        // storage keeps millisecond precision only.
        return Instant.ofEpochMilli(TimeUnit.MILLISECONDS.convert(micros, TimeUnit.MICROSECONDS));
    }

    private class QueryEngine extends AbstractQueryEngine {

        public QueryEngine() {
            super(CoreHistorian.this.context, CoreHistorian.this.historianName,
                    CoreHistorian.this.logger.createSubLogger(QueryEngine.class),
                    CoreHistorian.this.getPathAdapter());
        }

        @Override
        protected void doBrowse(QualifiedPath root, BrowseFilter filter, BrowsePublisher results) {
            logger.debugf("Browsing historian. {Root: %s, Filter: %s}", root, filter);
            var continuationPoint = filter.getContinuationPoint();
            // An unknown or expired continuation id falls back to a fresh browse from the
            // requested root.
            var browseExecutor = continuationPoint == null ?
                    null :
                    BrowseExecutor.resumeFromContinuation(continuationPoint, filter, results);
            if (browseExecutor == null) {
                browseExecutor = new BrowseExecutor(root, filter, results, logger);
            }
            // Browsing holds the data read lock for the whole walk, so a rename cannot change
            // table names mid-walk.
            dataOperationsConfigLock.withReadLock(browseExecutor::execute);
        }

        @Override
        protected Optional<Integer> doQueryRaw(RawQueryOptions options, RawPointProcessor processor) {
            return performDataPointQuery(options, processor);
        }

        @Override
        protected Optional<Integer> doQueryAggregated(AggregatedQueryOptions options, AggregatedPointProcessor processor) {
            return performDataPointQuery(options, processor);
        }

        @Override
        protected Optional<Integer> doQueryAnnotations(AnnotationQueryOptions options, AnnotationPointProcessor processor) {
            // Map query keys to historical nodes:
            var queryKeys = mapKeysToNodes(options, processor, AnnotationQueryKey::identifier);

            // Return early if no query keys are mapped
            if (queryKeys.isEmpty()) {
                return Optional.empty();
            }

            // Create a mapping of qualified paths to their corresponding query keys adapted to
            // how they're stored in the database:
            Function<AnnotationQueryKey, QualifiedPath> adaptedKeyMapper = key -> CoreHistorian.this.reversePath(key.identifier());
            // Keys resolving to the same node keep the first key's stored-form path. Annotations
            // are labelled with that path and delivered to every key grouped under it.
            var nodeIdToSourceMap = queryKeys.entrySet().stream()
                                             .collect(Collectors.toMap(
                                                     entry -> entry.getValue().nodeId(),
                                                     entry -> adaptedKeyMapper.apply(entry.getKey()).toString(),
                                                     (v1, v2) -> v1
                                             ));
            var nodeIds = queryKeys.values().stream()
                                   .map(HistoricalNode::nodeId)
                                   .toList();

            // Group the original query keys (requested by the client) by their resolved historical nodes.
            // Annotations reference the source in the key, but we use the resolved nodeId in the query
            var pathToKeys = ArrayListMultimap.<QualifiedPath, AnnotationQueryKey>create();
            // Every requested key is grouped by its stored-form path, including keys that resolved
            // to no node; those simply never receive rows.
            options.getQueryKeys().forEach(key -> {
                pathToKeys.put(adaptedKeyMapper.apply(key), key);
            });

            return dataOperationsConfigLock.withReadLock(() -> {
                String queryString = NodeAnnotations.createQuery(
                        getTableName(QuestDbTable.ANNOTATIONS),
                        nodeIds,
                        options
                );

                // Manually filter annotations by type
                TypeFilter typeFilter = options.getTypeFilter();

                long start = System.currentTimeMillis();
                int count = 0;
                try (var compiler = cairoEngine.getSqlCompiler();
                     var executionContext = QueryUtils.createExecutionContext(cairoEngine, true);
                     var cursorFactory = compiler.compile(queryString, executionContext).getRecordCursorFactory();
                     var cursor = cursorFactory.getCursor(executionContext)) {

                    var cursorRecord = cursor.getRecord();
                    while (cursor.hasNext()) {

                        var annotation = createAnnotationPoint(cursorRecord, nodeIdToSourceMap);
                        // The type filter is applied in memory after the query. Filtered rows cost
                        // a read but are neither counted nor delivered.
                        if (typeFilter != null && !typeFilter.isAllowed(annotation.value().type())) {
                            continue; // Annotation type does not match filters.
                        }

                        for (var key : pathToKeys.get(annotation.source())) {
                            processor.onPointAvailable(key, annotation);
                            // The count covers deliveries, so a row sent to two keys counts twice.
                            // Example: two keys on one path and three rows give 6.
                            count++;
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error querying annotations.", e);
                    processor.onError(e);
                    return Optional.empty();
                }

                processor.onComplete();
                logger.debugf("Annotation query loaded %d datapoints in %s", count, FormatUtil.formatDurationSince(start));
                return Optional.of(count);
            });
        }

        @Override
        protected Optional<Integer> doQueryMetadata(MetadataQueryOptions options, MetadataPointProcessor processor) {
            // Map query keys to historical nodes:
            var queryKeys = mapKeysToNodes(options, processor, MetadataQueryKey::identifier);

            if (queryKeys.isEmpty()) {
                return Optional.empty();
            }

            // Mapping qualified paths to their corresponding historical node paths:
            var sourceToNormalizedPath = queryKeys.entrySet().stream()
                                                  .collect(Collectors.toMap(
                                                          entry -> entry.getValue().source(),
                                                          entry -> entry.getKey().identifier(),
                                                          (v1, v2) -> v1
                                                  ));
            // Several keys on one node keep only the first key's identifier. Rows are relabelled
            // from the node's source to that identifier before fan-out.
            var nodeIdToSource = queryKeys.values().stream()
                                          .collect(Collectors.toMap(
                                                  HistoricalNode::nodeId,
                                                  HistoricalNode::source,
                                                  (v1, v2) -> v1
                                          ));

            // Group the original query keys by their corresponding historical nodes:
            var pathToKeys = ArrayListMultimap.<QualifiedPath, MetadataQueryKey>create();
            options.getQueryKeys().forEach(key -> pathToKeys.put(key.identifier(), key));

            return dataOperationsConfigLock.withReadLock(() -> {
                String queryString = NodeMetadata.createMetadataQuery(
                        getTableName(QuestDbTable.METADATA),
                        nodeIdToSource.keySet(),
                        options
                );

                long start = System.currentTimeMillis();
                int count = 0;
                try (var compiler = cairoEngine.getSqlCompiler();
                     var executionContext = QueryUtils.createExecutionContext(cairoEngine, true);
                     var cursorFactory = compiler.compile(queryString, executionContext).getRecordCursorFactory();
                     var cursor = cursorFactory.getCursor(executionContext)) {

                    var cursorRecord = cursor.getRecord();
                    while (cursor.hasNext()) {
                        int i = 0;
                        UUID nodeId = UUID.fromString(cursorRecord.getSymA(i++).toString());
                        QualifiedPath path = nodeIdToSource.get(nodeId);
                        // A node source with no mapped identifier falls back to the source itself.
                        path = sourceToNormalizedPath.getOrDefault(path, path);

                        PropertySet propertySet;
                        var utfSink = cursorRecord.getVarcharA(i++);
                        if (utfSink == null) {
                            // A null metadata column yields an empty property set rather than a
                            // skipped row.
                            propertySet = PropertySet.EMPTY;
                        } else {
                            // Parse JSON directly to PropertySet
                            propertySet = METADATA_GSON.fromJson(utfSink.toString(), PropertySet.class);
                        }

                        // Long.MIN_VALUE is QuestDB's null timestamp and maps to the epoch. Other
                        // values are microseconds truncated to milliseconds.
                        var timestamp = cursorRecord.getTimestamp(i++) == Long.MIN_VALUE ? Instant.EPOCH :
                                Instant.ofEpochMilli(cursorRecord.getTimestamp(i - 1) / 1000);

                        // Create a new metadata point with the PropertySet values
                        var metadataPoint = MetadataPoint.builder()
                                                         .timestamp(timestamp)
                                                         .values(propertySet)
                                                         .source(path)
                                                         .build();

                        for (var key : pathToKeys.get(path)) {
                            processor.onPointAvailable(key, metadataPoint);
                            count++;
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error querying metadata.", e);
                    processor.onError(e);
                    return Optional.empty();
                }

                processor.onComplete();
                logger.debugf("Metadata query loaded %d datapoints in %s", count, FormatUtil.formatDurationSince(start));
                return Optional.of(count);
            });
        }

        @Override
        protected Optional<PropertySet> getProcessorProperties(HistoricalNode node) {
            var propertiesOpt = super.getProcessorProperties(node);

            PropertySet properties = null;

            // Allows the user to set the historical deadband style via metadata property
            MetadataPoint metadata = ((CoreHistoricalNode) node).metadata().orElse(null);
            // The deadband style is taken from the node's metadata. A property set is returned
            // only when that value is present.
            if (metadata != null && metadata.value().get(TagHistoryProps.HistoricalDeadbandStyle) != null) {
                properties = propertiesOpt.orElseGet(BasicPropertySet::new);
                properties.set(TagHistoryProps.HistoricalDeadbandStyle,
                        metadata.value().get(TagHistoryProps.HistoricalDeadbandStyle));
            }
            return Optional.ofNullable(properties);
        }

        /**
         * Performs a lookup of a node by its source path.
         *
         * @param source The request source to look up
         * @return Optional containing the historical node if found, empty otherwise
         */
        @Override
        protected Optional<CoreHistoricalNode> lookupNode(QualifiedPath source) {
            return CoreHistorian.this.findNode(source);
        }

        /**
         * Determines if the query engine is currently unavailable for queries.
         *
         * @return true if the engine is unavailable, false otherwise
         */
        @Override
        protected boolean isEngineUnavailable() {
            return ProfileStatus.ERRORED.equals(CoreHistorian.this.getStatus());
        }

        /**
         * Queries for historical nodes matching the specified sources.
         *
         * @param sources   Set of source paths to query for
         * @param timeRange Time range to restrict the query, or null for latest node
         * @return Map of source paths to their corresponding historical nodes
         */
        @Override
        protected Map<QualifiedPath, CoreHistoricalNode> queryForHistoricalNodes(
                Set<QualifiedPath> sources,
                @Nullable TimeRange timeRange
        ) {
            if (sources.isEmpty()) {
                return Collections.emptyMap();
            }
            String query = NodeDefinitions.queryLatestNodeBySource(
                    getTableName(QuestDbTable.DEFINITIONS),
                    sources.size(),
                    timeRange != null);
            return queryForHistoricalNodes(query, sources, timeRange);
        }

        protected Map<QualifiedPath, CoreHistoricalNode> queryForHistoricalNodesById(Set<UUID> nodeIds, @Nullable TimeRange timeRange) {
            if (nodeIds.isEmpty()) {
                return Collections.emptyMap();
            }
            String query = NodeDefinitions.queryLatestNodeById(
                    getTableName(QuestDbTable.DEFINITIONS),
                    nodeIds.size(),
                    timeRange != null);
            return queryForHistoricalNodes(query, nodeIds, timeRange);
        }

        /**
         * Executes a query to retrieve historical nodes by their identifiers and an optional time range.
         * The query can either retrieve latest nodes or find nodes within a specific time window.
         *
         * @param query        The SQL query string to execute
         * @param lookupValues Set of node identifiers (sources or IDs) to query for
         * @param timeRange    Optional time range to restrict the query to a specific period
         * @return Map of qualified paths to their corresponding historical nodes, empty if the query fails
         */
        private Map<QualifiedPath, CoreHistoricalNode> queryForHistoricalNodes(
                String query,
                Set<?> lookupValues,
                @Nullable TimeRange timeRange
        ) {
            // Nodes here are built without metadata columns, since these queries return only the
            // five definition columns.
            return dataOperationsConfigLock.withReadLock(() -> {
                try (var sqlContext = QueryUtils.createExecutionContext(cairoEngine, true)) {
                    // Prepare query based on time range parameters
                    var bindVariableService = sqlContext.getBindVariableService();
                    try (var cursorFactory = cairoEngine.select(query, sqlContext)) {
                        bindVariableService.clear();
                        int idx = 0;
                        for (var lookupValue : lookupValues) {
                            bindVariableService.setStr(idx++, lookupValue.toString().toLowerCase());
                        }
                        // Bind order must match the generated query: one string per lookup value,
                        // lowercased, then the end time, then the start time, in microseconds.
                        // Example with two sources: $0 and $1 are the sources, $2 is end and $3 is
                        // start.
                        if (timeRange != null) {
                            // Bind the end time first, then the start time
                            bindVariableService.setTimestamp(idx++, timeRange.endTime().toEpochMilli() * 1000);
                            bindVariableService.setTimestamp(idx, timeRange.startTime().toEpochMilli() * 1000);
                        }

                        try (var cursor = cursorFactory.getCursor(sqlContext)) {
                            var queriedNodes = new HashMap<QualifiedPath, CoreHistoricalNode>();
                            while (cursor.hasNext()) {
                                var cursorRecord = cursor.getRecord();
                                var node = createHistoricalNode(cursorRecord, false);
                                // Results are keyed by source; two rows with the same source leave
                                // only the last one.
                                queriedNodes.put(node.source(), node);
                            }
                            return queriedNodes;
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error querying historical nodes.", e);
                    return Collections.emptyMap();
                }
            });
        }

        private <K extends DataPointQueryKey, P extends DataPoint<?>> Optional<Integer> performDataPointQuery(
                DataPointQueryOptions<K> options, DataPointProcessor<P, K> processor
        ) {
            // Both raw and aggregated queries go through here. Only raw queries can be seeded.
            boolean isAggregated = options instanceof AggregatedQueryOptions;

            // Query for historical nodes matching the requested source paths
            @SuppressWarnings("unchecked")
            Map<K, CoreHistoricalNode> nodeMap = (Map<K, CoreHistoricalNode>) mapKeysToNodes(options, processor, DataPointQueryKey::source);

            if (nodeMap.isEmpty()) {
                return Optional.empty();
            }

            return dataOperationsConfigLock.withReadLock(() -> {

                // Create a columnsToQuery string for the SQL query
                var mappingResult = QueryUtils.mapColumns(nodeMap, processor, isAggregated);

                // Generate query string
                var seedResults = maybeGetSeedValues(options, nodeMap);
                String queryString = createDataPointQuery(options, mappingResult, seedResults.orElse(null));

                logger.debugf("Running %s query. Options: %s", isAggregated ? "aggregated" : "raw", options);

                var context = QueryProcessor.ProcessingContext.from(nodeMap, mappingResult.columnIndexMap());

                long start = System.currentTimeMillis();
                int count = 0;
                try (var compiler = cairoEngine.getSqlCompiler();
                     var executionContext = QueryUtils.createExecutionContext(cairoEngine, true);
                     var cursorFactory = compiler.compile(queryString, executionContext).getRecordCursorFactory();
                     var cursor = cursorFactory.getCursor(executionContext)) {

                    var cursorRecord = cursor.getRecord();
                    while (cursor.hasNext()) {
                        QueryProcessor.processRecord(cursorRecord, context, processor, logger);
                        // The returned count is the number of rows processed, not the number of
                        // points delivered.
                        count++;
                    }
                } catch (Exception e) {
                    logger.errorf("Error executing historian query.", e);
                    processor.onError(e);
                    return Optional.empty();
                }

                processor.onComplete();

                logger.debugf("Query loaded %d datapoints in %s", count, FormatUtil.formatDurationSince(start));
                return Optional.of(count);
            });
        }

        /**
         * Retrieves seed values if corresponding query options are specified
         *
         * @return Seed result object
         */
        private Optional<SeedResults> maybeGetSeedValues(
                DataPointQueryOptions<? extends DataPointQueryKey> options,
                Map<? extends DataPointQueryKey, CoreHistoricalNode> nodeMap
        ) {
            // Seeding applies only to raw queries with a time range that do not set
            // NO_SEED_VALUES. With no seed found, the plain raw query is used.
            if (!options.getExtendedProperties().contains(HistorianProperties.NO_SEED_VALUES) &&
                options.getTimeRange().isPresent() &&
                options instanceof RawQueryOptions) {

                var timeRange = options.getTimeRange().get();

                logger.debugf("Running seed queries with startTime=%s, endTime=%s", timeRange.startTime(), timeRange.endTime());

                var results = SeedResults.create();

                // Query for pre-range values
                performPreValueQuery(options, nodeMap, results);

                // Query for post-range values
                performPostValueQuery(options, nodeMap, results);

                return results.isEmpty() ? Optional.empty() : Optional.of(results);
            }

            return Optional.empty();
        }

        private void performPreValueQuery(
                DataPointQueryOptions<? extends DataPointQueryKey> options,
                Map<? extends DataPointQueryKey, CoreHistoricalNode> nodeMap,
                SeedResults results
        ) {
            try {
                // Errors in either seed query are logged and swallowed, so the main query still
                // runs with whatever seeds were found.
                performSeedValueQuery(options, nodeMap, true, (node, sv) -> {
                    logger.debugf("Queried pre-value seed=%s for node=%s", sv, node);
                    results.setPreValue(node.nodeId(), sv);
                });
            } catch (Exception e) {
                logger.errorf("Error executing pre-value seed query.", e);
            }
        }

        private void performPostValueQuery(
                DataPointQueryOptions<? extends DataPointQueryKey> options,
                Map<? extends DataPointQueryKey, CoreHistoricalNode> nodeMap,
                SeedResults results
        ) {
            // Only nodes active now are candidates for a live tag read. Any node that gets a
            // post-value from the database is removed from that set in the consumer below.
            var now = Instant.now();

            // We only want to read the values for active nodes during the query
            var nodesToRead = nodeMap.values().stream()
                                     .filter(node -> node.createdTime().isBefore(now) && node.retiredTime().map(rt -> rt.isAfter(now)).orElse(true))
                                     .collect(Collectors.toSet());

            try {
                performSeedValueQuery(options, nodeMap, false, (node, sv) -> {
                    logger.debugf("Queried post-value seed=%s for node=%s", sv, node);
                    results.setPostValue(node.nodeId(), sv);
                    nodesToRead.remove(node);
                });

                // Live tag values fill the remaining post-values only when the query range ended
                // before now.
                if (!nodesToRead.isEmpty() && options.getTimeRange().map(tr -> tr.endTime().isBefore(now)).orElse(false)) {
                    queryRealTimeValues(nodesToRead.stream().toList(), results);
                }
            } catch (Exception e) {
                logger.errorf("Error executing post-value seed query.", e);
            }
        }

        private void performSeedValueQuery(
                DataPointQueryOptions<? extends DataPointQueryKey> options,
                Map<? extends DataPointQueryKey, CoreHistoricalNode> nodeMap,
                boolean preValue,
                BiConsumer<CoreHistoricalNode, SeedResults.SeedValue> consumer
        ) throws SqlException {
            // Invert nodeId to historical node map so we can fetch them easily from the result
            var nodeIdToNode = nodeMap.entrySet().stream()
                                      .collect(Collectors.toMap(
                                              entry -> nodeMap.get(entry.getKey()).nodeId(),
                                              Map.Entry::getValue,
                                              (v1, v2) -> v1
                                      ));

            // Create our query
            var queryString = NodeDataPoints.createSeedValueQuery(
                    options, nodeIdToNode.keySet(),
                    getTableName(QuestDbTable.DATAPOINTS),
                    preValue
            );

            try (var compiler = cairoEngine.getSqlCompiler();
                 var executionContext = QueryUtils.createExecutionContext(cairoEngine, true);
                 var cursorFactory = compiler.compile(queryString, executionContext).getRecordCursorFactory();
                 var cursor = cursorFactory.getCursor(executionContext)) {

                var cursorRecord = cursor.getRecord();
                while (cursor.hasNext()) {
                    var nodeId = UUID.fromString(cursorRecord.getSymA(0).toString());

                    // Work to find properly typed value
                    var columnType = nodeIdToNode.get(nodeId).columnType().orElse(QuestDataColumnType.NOT_DEFINED);
                    // Value column indices match the datapoints layout written by
                    // appendDataPointRow. Column 1 is the row timestamp.
                    int valueIndex = switch (columnType) {
                        case LONG -> 2;
                        case DOUBLE -> 3;
                        case STRING -> 4;
                        case TIMESTAMP -> 5;
                        default -> throw new IllegalStateException("Unexpected column type: " + columnType);
                    };

                    // Microseconds to milliseconds by truncating division: 1_234_567 µs becomes
                    // 1234 ms.
                    var timestamp = Instant.ofEpochMilli(cursorRecord.getTimestamp(1) / 1000);
                    var value = QueryProcessor.extractValue(cursorRecord, columnType, valueIndex);

                    consumer.accept(nodeIdToNode.get(nodeId),
                            SeedResults.SeedValue.of(value, QualityCode.Good, timestamp, columnType)
                    );
                }
            }
        }

        private void queryRealTimeValues(List<CoreHistoricalNode> nodesToRead, SeedResults results) throws ExecutionException, InterruptedException {
            // read real time values for nodes without pre/post
            var pathsToRead = nodesToRead.stream()
                                         .map(CoreHistoricalNode::source)
                                         .map(QualifiedPathUtils::toTagPathNew)
                                         .toList();
            // Blocks until the tag read completes. The loop pairs values with nodes by index, so
            // it relies on results coming back in request order.
            List<QualifiedValue> values = context.getTagManager().readAsync(pathsToRead, SecurityContext.systemContext()).get();
            for (int i = 0; i < values.size(); i++) {
                var node = nodesToRead.get(i);
                var qv = values.get(i);
                var colType = node.columnType().orElse(QuestDataColumnType.NOT_DEFINED);
                logger.debugf("Read realtime value for post-value seed=%s for node=%s", qv, node);
                // A live value is stamped with the current time, not a time from the tag read.
                results.setPostValue(node.nodeId(), SeedResults.SeedValue.of(qv.getValue(), qv.getQuality(), Instant.now(),
                        colType));
            }
        }

        private <K extends DataPointQueryKey> String createDataPointQuery(
                DataPointQueryOptions<K> options,
                QueryUtils.ColumnMapping.Result<K> mappingResult,
                @Nullable SeedResults seeds
        ) {
            var columns = String.join(", ", mappingResult.columnsToQuery());
            var nodeIds = mappingResult.nodeIdsToQuery();
            var tableName = getTableName(QuestDbTable.DATAPOINTS);
            // Aggregated queries use the column list with fill parameters. Raw queries switch to
            // the seeded variant only when seeds exist.
            if (options instanceof AggregatedQueryOptions ago) {
                return NodeDataPoints.createAggregatedQuery(
                        mappingResult.columnsToQueryWithFillParams(), nodeIds, ago, tableName);
            }
            if (options instanceof RawQueryOptions ro) {
                return seeds == null ?
                        NodeDataPoints.createRawQuery(columns, nodeIds, ro, tableName) :
                        NodeDataPoints.createRawSeededQuery(columns, nodeIds, ro, seeds, tableName);
            }
            throw new IllegalArgumentException("Unsupported query options type: " + options.getClass());
        }

        private AnnotationPoint createAnnotationPoint(io.questdb.cairo.sql.Record row, Map<UUID, String> nodeIdToSource) {
            int i = 0;

            // Column 0: Annotation ID
            long leastSigBits = row.getLong128Lo(i);
            // Both halves come from column 0, since i advances only on the second read. This
            // mirrors putLong128 in appendAnnotationRow, which writes the least significant half
            // first.
            long mostSigBits = row.getLong128Hi(i++);
            UUID annotationId = new UUID(mostSigBits, leastSigBits);

            // Column 1: Historical Node ID
            UUID nodeId = UUID.fromString(row.getSymA(i++).toString());

            // Column 2: Annotation Type
            String annotationType = row.getSymA(i++).toString();

            // Column 3: Start Time (convert from micros to millis)
            var startAt = Instant.ofEpochMilli(row.getTimestamp(i++) / 1000);

            // Column 4: End Time
            Instant endAt = row.getTimestamp(i++) == Long.MIN_VALUE ? null : Instant.ofEpochMilli(row.getTimestamp(i - 1) / 1000);

            // Column 5: Annotation Data
            var utfSink = row.getVarcharA(i);
            // A null notes column becomes an empty string.
            String annotationData = utfSink == null ? "" : utfSink.toString();

            // The source comes from the node-id map built by the caller. A node id missing from
            // that map gives whatever parseSafe returns for null.
            QualifiedPath historicalPath = QualifiedPath.parseSafe(nodeIdToSource.get(nodeId));

            return AnnotationPoint.builder()
                                  .source(historicalPath)
                                  .annotationType(annotationType)
                                  .identifier(annotationId.toString())
                                  .startTime(startAt)
                                  .endTime(endAt)
                                  .notes(annotationData)
                                  .build();
        }

        @Override
        public Collection<QuestAggregateFunction> getNativeAggregates() {
            return QuestAggregateFunction.getQuestAggregates();
        }

    }

    private class StorageEngine extends AbstractStorageEngine {

        /**
         * Bridges the gap between appending a definition and committing it to the main caches.
         * Entries live 10 seconds after write and are keyed by lowercased path.
         */
        private final Cache<String, CoreHistoricalNode> tempDefinitionCache = CacheBuilder.newBuilder()
                                                                                          .expireAfterWrite(10, TimeUnit.SECONDS)
                                                                                          .build();

        private volatile String currentSystemName;
        private final SystemPropertiesListener systemPropertiesListener = new SystemPropertiesListener() {
            @Override
            public void onSystemPropertiesChanged(SystemPropertiesManager.PropertyMap gatewayProps) {
                String newSystemName = gatewayProps.get(GatewaySystemProperties.SystemName);
                // Names are compared ignoring case and stored lowercased, matching the lowercasing
                // in the constructor.
                if (!currentSystemName.equalsIgnoreCase(newSystemName)) {
                    onSystemNameUpdate(newSystemName.toLowerCase());
                }
            }
        };

        private StorageEngine() {
            super(CoreHistorian.this.context, CoreHistorian.this.historianName,
                    CoreHistorian.this.logger.createSubLogger(StorageEngine.class),
                    CoreHistorian.this.getPathAdapter(),
                    DebounceStorageStrategy.create(
                            DebounceBatchConfig.builder()
                                               .maxBatchSize(1_000_000)
                                               .key(CoreHistorian.this.historianName)
                                               .build()
                    ));
            // The system name is captured when the storage engine is built. The listener
            // registered here is removed in prepareForShutdown.
            currentSystemName = CoreHistorian.this.context.getSystemPropertiesManager().getSystemName().toLowerCase();
            CoreHistorian.this.context.getSystemPropertiesManager().addSystemPropsListener(systemPropertiesListener);
        }

        private void prepareForShutdown() {
            CoreHistorian.this.context.getSystemPropertiesManager().removeSystemPropsListener(systemPropertiesListener);
            logger.debug("Preparing storage engine for shutdown...");
            // Taking the write lock waits for read-locked storage and query operations to finish
            // before the processor shuts down.
            dataOperationsConfigLock.withWriteLock(() -> super.shutdownProcessor());
        }

        @Override
        protected StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> atomicPoints) {
            if (atomicPoints.isEmpty()) {
                return StorageResult.success();
            }

            var successPoints = new ArrayList<AtomicPoint<?>>();
            var failedPoints = new ArrayList<AtomicPoint<?>>();
            var pendingDefinitionCommits = new ArrayList<Runnable>();
            return dataOperationsConfigLock.withReadLock(() -> {
                // Memoized suppliers open a table writer only on first use. Each writer is
                // committed and closed once in the finally block when something was written
                // through it; a data writer opened without a stored point is only closed.
                var definitionWriterSupplier = Suppliers.memoize(() -> getTableWriter(getTableName(QuestDbTable.DEFINITIONS), "insert_node"));
                var dataWriterOpened = new AtomicBoolean();
                var dataWriterSupplier = Suppliers.memoize(() -> {
                    var writer = getTableWriter(getTableName(QuestDbTable.DATAPOINTS), "insert_data");
                    dataWriterOpened.set(true);
                    return writer;
                });

                try {
                    for (var atomicPoint : atomicPoints) {
                        logger.tracef("Storing atomic point: %s", atomicPoint);

                        var result = validatePointType(atomicPoint, definitionWriterSupplier);

                        // A false return means no data type could be found. The point is counted
                        // as failed, but any definition created for it is still committed.
                        boolean stored = appendDataPointRow(atomicPoint, result.node, dataWriterSupplier);
                        if (stored) {
                            successPoints.add(atomicPoint);
                        } else {
                            failedPoints.add(atomicPoint);
                        }

                        if (result.commitAction.isPresent()) {
                            pendingDefinitionCommits.add(result::performCommit);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error storing atomic points.", e);
                    return StorageResult.exception(e, atomicPoints);
                } finally {
                    // The finally block also runs after the catch has returned. Rows appended
                    // before a failure are still committed and their nodes cached, while the
                    // result reports the whole batch as an exception.
                    boolean committed = true;
                    if (!successPoints.isEmpty()) {
                        committed = commitAndCloseWriter(dataWriterSupplier.get());
                    } else if (dataWriterOpened.get()) {
                        closeWriter(dataWriterSupplier.get());
                    }

                    if (!pendingDefinitionCommits.isEmpty()) {
                        if (commitAndCloseWriter(definitionWriterSupplier.get())) {
                            // Deferred cache updates run as one block under the tree's write lock,
                            // after the definitions writer has been committed.
                            nodeTree.withWriteLock(() -> pendingDefinitionCommits.forEach(Runnable::run));
                        } else {
                            committed = false;
                        }
                    }

                    if (!committed) {
                        failedPoints.addAll(successPoints);
                        successPoints.clear();
                    }
                }

                return StorageResult.of(successPoints, failedPoints);
            });
        }

        /**
         * Closing happens even when the commit throws. Returns false when the commit or close
         * failed; the error is logged.
         */
        private boolean commitAndCloseWriter(TableWriterAPI writer) {
            try (writer) {
                logger.debugf("Committing and closing writer: %s", writer.getTableToken().getTableName());
                writer.commit();
            } catch (Exception e) {
                logger.error("Error closing writer.", e);
                return false;
            }
            return true;
        }

        /**
         * Closes the writer without committing it.
         */
        private void closeWriter(TableWriterAPI writer) {
            try (writer) {
                logger.debugf("Closing writer without commit: %s", writer.getTableToken().getTableName());
            } catch (Exception e) {
                logger.error("Error closing writer.", e);
            }
        }

        /**
         * Appends a new datapoint row to the storage writer
         *
         * @param dataPoint The datapoint to store
         * @param node      The historical node associated with the datapoint
         */
        private boolean appendDataPointRow(
                DataPoint<?> dataPoint,
                CoreHistoricalNode node,
                Supplier<TableWriterAPI> dataWriter
        ) {
            // The node's stored data type wins. The point's own value class is used only when the
            // node has none.
            DataType dataType = node.dataType()
                                    .or(() -> getDataType(dataPoint))
                                    .orElse(null);

            if (dataType == null) {
                logger.errorf("Data type not found for node '%s'. Unable to store.", node.source());
                return false;
            }

            // Convert the timestamp to microseconds (QuestDB base unit)
            long pointTimeMicros = convertToMicros(dataPoint.timestamp());

            // Create QuestDB row writer with the datapoint's timestamp
            TableWriter.Row row = dataWriter.get().newRow(pointTimeMicros);

            UUID nodeId = node.nodeId();
            row.putSym(0, nodeId.toString());   // Set historical node ID

            // Row layout for the datapoints table. Column 0 is the node id symbol; the designated
            // timestamp passed to newRow fills column 1. Columns 2 to 5 are long, double, string
            // and timestamp values, and exactly one of them is set per row. Columns 6 to 8 hold
            // quality, and 9 the snapshot time. Seed queries read values back by these same
            // indices.
            QuestDataColumnType questType = QuestDataColumnType.getColumnFromDataTypeClass(dataType.getTypeClass());
            switch (questType) {
                case LONG:
                    // Store integer points as long values
                    row.putLong(2, TypeUtilities.toLong(dataPoint.value()));
                    // Unused value columns get QuestDB's null encodings: Long.MIN_VALUE for long
                    // and timestamp, NaN for double, null for varchar.
                    row.putDouble(3, Double.NaN);
                    row.putVarchar(4, null);
                    row.putTimestamp(5, Long.MIN_VALUE);
                    break;
                case DOUBLE:
                    // Store numeric points as double values
                    row.putLong(2, Long.MIN_VALUE);
                    row.putDouble(3, TypeUtilities.toDouble(dataPoint.value()));
                    row.putVarchar(4, null);
                    row.putTimestamp(5, Long.MIN_VALUE);
                    break;
                // Date values are stored in microseconds. Example: 1_700_000_000_123 ms becomes
                // 1_700_000_000_123_000 µs.
                case TIMESTAMP:
                    // Store datetime points as timestamp values in microseconds
                    long valueTime = TypeUtilities.toDate(dataPoint.value()).getTime() * 1000;
                    row.putLong(2, Long.MIN_VALUE);
                    row.putDouble(3, Double.NaN);
                    row.putVarchar(4, null);
                    row.putTimestamp(5, valueTime);
                    break;
                default:
                    // Convert all other types to string for storage
                    String stringValue = TypeUtilities.toString(dataPoint.value());
                    // n.b. Don't enable deduplication on the value column unless we know how to handle converting values
                    // to string consistently
                    row.putLong(2, Long.MIN_VALUE);
                    row.putDouble(3, Double.NaN);
                    row.putVarchar(4, stringValue == null ? null : new Utf8String(stringValue));
                    row.putTimestamp(5, Long.MIN_VALUE);
                    break;
            }

            // Store quality information
            row.putInt(6, dataPoint.quality().getUserCode());
            // Quality is split into its user code, its level bits narrowed to a byte, and the
            // observed flag. Readers must rebuild it from all three columns.
            row.putByte(7, (byte) dataPoint.quality().getLevel().bits());
            row.putBool(8, dataPoint.quality().isObserved());

            // Set the snapshot timestamp (when the datapoint was created)
            row.putTimestamp(9, dataPoint.snapshotTimestamp().orElseGet(Instant::now).toEpochMilli() * 1000);

            // Append the row to the writer
            row.append();

            logger.tracef("Appended data point row for node '%s'. {Timestamp: %s, Value: %s, Quality: %s}",
                    node.source(), dataPoint.timestamp(), dataPoint.value(), dataPoint.quality());

            return true;
        }

        /**
         * Result of a node lookup. shouldCreate true means the node, if present, is a template to
         * be written as a new definition rather than an existing match. none() has no node and
         * always asks for creation.
         */
        private record NodeLookupResult(Optional<CoreHistoricalNode> node, boolean shouldCreate) {
            public static NodeLookupResult of(CoreHistoricalNode node, boolean shouldCreate) {
                return new NodeLookupResult(Optional.of(node), shouldCreate);
            }

            public static NodeLookupResult match(CoreHistoricalNode node) {
                return new NodeLookupResult(Optional.of(node), false);
            }

            public static NodeLookupResult none() {
                return new NodeLookupResult(Optional.empty(), true);
            }
        }

        /**
         * The node to write against, plus an optional action to run on it after the definitions
         * writer commits. complete means no definition row was appended.
         */
        private record NodeValidationResult(CoreHistoricalNode node, Optional<Consumer<CoreHistoricalNode>> commitAction) {

            static NodeValidationResult complete(CoreHistoricalNode node) {
                return new NodeValidationResult(node, Optional.empty());
            }

            static NodeValidationResult commit(CoreHistoricalNode node, Consumer<CoreHistoricalNode> commitAction) {
                return new NodeValidationResult(node, Optional.of(commitAction));
            }

            void performCommit() {
                commitAction.ifPresent(action -> action.accept(node));
            }
        }

        private MetadataPoint createNewMetadata(TemporalPoint<?, ?> point, @Nullable MetadataPoint existing) {
            // Base for the new metadata, in order: the point itself if it is metadata, then the
            // node's existing metadata, then an empty builder. Timestamp and normalised source
            // always come from the point.
            var metadataBuilder = point instanceof MetadataPoint mp ?
                    MetadataPoint.builder(mp) : (existing == null ? MetadataPoint.builder() : MetadataPoint.builder(existing));

            metadataBuilder.timestamp(point.timestamp())
                           .source(CoreHistorian.this.transformPath(point.source()));

            // Add datatype:
            if (point instanceof DataPoint<?> dataPoint) {
                getDataType(dataPoint).ifPresent(dt ->
                        metadataBuilder.addValue(PropertyValue.of(WellKnownTagProps.DataType, dt)));
            }

            return metadataBuilder.build();
        }

        @Override
        protected StorageResult<AnnotationPoint> doStoreAnnotations(List<AnnotationPoint> annotationPoints) {
            if (annotationPoints.isEmpty()) {
                return StorageResult.success();
            }

            var successPoints = new ArrayList<AnnotationPoint>();
            var failedPoints = new ArrayList<AnnotationPoint>();
            var pendingDefinitionCommits = new ArrayList<Runnable>();
            return dataOperationsConfigLock.withReadLock(() -> {
                var definitionWriterSupplier = Suppliers.memoize(() -> getTableWriter(getTableName(QuestDbTable.DEFINITIONS), "insert_node"));
                var dataWriterSupplier = Suppliers.memoize(() -> getTableWriter(getTableName(QuestDbTable.ANNOTATIONS), "insert_annotation"));

                try {
                    for (var annotationPoint : annotationPoints) {
                        logger.tracef("Storing annotation: %s", annotationPoint);

                        var result = validatePointType(annotationPoint, definitionWriterSupplier);

                        appendAnnotationRow(annotationPoint, result.node, dataWriterSupplier);
                        successPoints.add(annotationPoint);

                        if (result.commitAction.isPresent()) {
                            pendingDefinitionCommits.add(result::performCommit);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error storing annotations.", e);
                    return StorageResult.exception(e, annotationPoints);
                } finally {
                    // For annotations the definitions writer is committed and the caches updated
                    // before the annotation writer is committed.
                    boolean committed = true;
                    if (!pendingDefinitionCommits.isEmpty()) {
                        if (commitAndCloseWriter(definitionWriterSupplier.get())) {
                            nodeTree.withWriteLock(() -> pendingDefinitionCommits.forEach(Runnable::run));
                        } else {
                            committed = false;
                        }
                    }

                    if (!successPoints.isEmpty() && !commitAndCloseWriter(dataWriterSupplier.get())) {
                        committed = false;
                    }

                    if (!committed) {
                        failedPoints.addAll(successPoints);
                        successPoints.clear();
                    }
                }

                return StorageResult.of(successPoints, failedPoints);
            });
        }

        private void appendAnnotationRow(
                AnnotationPoint annotation,
                CoreHistoricalNode node,
                Supplier<TableWriterAPI> annotationWriter
        ) {
            // Convert the timestamp to microseconds (QuestDB base unit)
            long annotationTimeMicros = convertToMicros(annotation.startTime());

            // Create QuestDB row writer with the annotation's timestamp
            TableWriter.Row row = annotationWriter.get().newRow(annotationTimeMicros);

            // Set the annotation ID
            UUID annotationId = annotation.identifier();
            // Split UUID into two longs for long 128 storage
            row.putLong128(0, annotationId.getLeastSignificantBits(), annotationId.getMostSignificantBits());

            // Store the historical node ID
            UUID nodeId = node.nodeId();
            row.putSym(1, nodeId.toString());

            // Store the annotation type
            row.putSym(2, annotation.value().type());

            // The row timestamp is the annotation start time, so column 3 is not written

            // Set the end time if the annotation has one, otherwise use null
            var endAt = annotation.endTime().map(CoreHistorian::convertToMicros).orElse(Long.MIN_VALUE);
            row.putTimestamp(4, endAt);

            // Store the annotation data
            var annotationData = annotation.value().notes();
            row.putVarchar(5, annotationData == null ? null : new Utf8String(annotationData));

            // Set deleted flag to false (annotations are not deleted by default)
            row.putBool(6, false);

            // Append the row to the writer
            row.append();
        }

        @Override
        protected StorageResult<MetadataPoint> doStoreMetadata(List<MetadataPoint> metadataPoints) {
            if (metadataPoints.isEmpty()) {
                return StorageResult.success();
            }

            var successPoints = new ArrayList<MetadataPoint>();
            var failedPoints = new ArrayList<MetadataPoint>();
            var pendingCommits = new HashMap<UUID, Runnable>();

            return dataOperationsConfigLock.withReadLock(() -> {
                var definitionWriter =
                        Suppliers.memoize(() -> getTableWriter(getTableName(QuestDbTable.DEFINITIONS), "insert_node"));
                var metadataWriter =
                        Suppliers.memoize(() -> getTableWriter(getTableName(QuestDbTable.METADATA), "insert_metadata"));
                AtomicBoolean commitDefinitionWriter = new AtomicBoolean();

                // Points are processed one at a time in their natural order. Each lookup sees
                // definitions appended by earlier points in this batch through
                // tempDefinitionCache. Changing the order can change which version a point
                // attaches to.
                try {
                    // Process metadata points in their natural sort order
                    metadataPoints.stream()
                                  .sorted()
                                  .forEach(point -> {
                                      logger.tracef("Processing metadata point: %s", point);

                                      var lookupResult = lookupMatchingNode(point);
                                      CoreHistoricalNode historicalNode;

                                      // If no suitable node is found or a new metadata needs to be created:
                                      if (lookupResult.shouldCreate() || lookupResult.node().isEmpty()) {

                                          // Create a new node, based on the looked up node if present
                                          historicalNode = createNewNode(point, lookupResult.node().orElse(null));

                                          // Store the new node in the definitions table
                                          appendDefinitionRow(historicalNode, definitionWriter.get());
                                          // Only marks that the definitions writer holds rows. The
                                          // memoized supplier opens the writer on first use, so a
                                          // batch that never appends a definition never opens it.
                                          commitDefinitionWriter.set(true);
                                      } else {
                                          // Node was found in database and covers this timestamp
                                          historicalNode = lookupResult.node().get();

                                          Optional<MetadataPoint> currentMeta = historicalNode.metadata();

                                          // Precedence again: the && pair is evaluated first.
                                          // Metadata is stored when the node has none, or when the
                                          // values differ and the stored metadata is not newer
                                          // than the point. Example: stored at 12:00, point at
                                          // 11:00 with new values, so the point is rejected as
                                          // failed.
                                          boolean shouldStore = currentMeta.isEmpty()
                                                  || !currentMeta.get().value().equals(point.value())
                                                  && !currentMeta.get().timestamp().isAfter(point.timestamp());

                                          if (!shouldStore) {
                                              logger.debugf("Metadata point already exists for node %s", historicalNode.source());
                                              failedPoints.add(point);
                                              return;
                                          }

                                          // Check that incoming metadata data type matches node currently stored data type
                                          var result = validateMetadataDataType(point, historicalNode, definitionWriter);
                                          historicalNode = result.node();

                                          // The commit action returned by validateMetadataDataType
                                          // does nothing. Its presence only tells this method that
                                          // a definition row was appended and the definitions
                                          // writer must be committed. The cache update comes from
                                          // pendingCommits below.
                                          if (result.commitAction().isPresent()) {
                                              commitDefinitionWriter.set(true);
                                          }
                                      }

                                      // Store the metadata for this point in the metadata table
                                      appendMetadataRow(point, historicalNode.nodeId(), metadataWriter.get());

                                      // Queue the node for addition to the cache
                                      final CoreHistoricalNode finalHistoricalNode = historicalNode;
                                      // Keyed by node id, so when several points in the batch hit
                                      // the same node only the last version queued is put into the
                                      // caches.
                                      pendingCommits.put(finalHistoricalNode.nodeId(), () ->
                                              CoreHistorian.this.updateNodeCaches(finalHistoricalNode));

                                      successPoints.add(point);
                                  });
                } catch (Exception e) {
                    logger.error("Error storing metadata points", e);
                    return StorageResult.exception(e, metadataPoints);
                } finally {
                    // Commit the writer and close it if any points were successfully stored
                    if (!successPoints.isEmpty()) {
                        boolean committed = commitAndCloseWriter(metadataWriter.get());

                        // The metadata writer is committed first, then the definitions writer if
                        // it was used, and only then are the caches updated. If no point
                        // succeeded, neither writer is committed and no cache changes.
                        if (commitDefinitionWriter.get()) {
                            committed &= commitAndCloseWriter(definitionWriter.get());
                        }

                        if (committed) {
                            // Update the in-memory node cache with all new/modified nodes
                            nodeTree.withWriteLock(() -> pendingCommits.values().forEach(Runnable::run));
                        } else {
                            failedPoints.addAll(successPoints);
                            successPoints.clear();
                        }
                    }
                }

                return StorageResult.of(successPoints, failedPoints);
            });
        }

        /**
         * Applies a batch of source changes. The node matching each change is retired; for changes that are
         * not retirements, a new node is created under the new source.
         *
         * @param sourceChangePoints The source changes to apply
         * @return The changes that were applied and those that could not be applied
         */
        @Override
        protected StorageResult<SourceChangePoint> applySourceChanges(List<SourceChangePoint> sourceChangePoints) {
            if (sourceChangePoints.isEmpty()) {
                return StorageResult.success();
            }

            var successPoints = new ArrayList<SourceChangePoint>();
            var failedPoints = new ArrayList<SourceChangePoint>();
            var pendingDefinitionCommits = new ArrayList<Runnable>();
            return dataOperationsConfigLock.withReadLock(() -> {
                var definitionWriterSupplier = Suppliers.memoize(
                        () -> getTableWriter(
                                getTableName(QuestDbTable.DEFINITIONS),
                                "source_changes"
                        )
                );

                try {
                    for (SourceChangePoint changePoint : sourceChangePoints) {
                        var nodeResult = lookupMatchingNode(changePoint);
                        if (nodeResult.node().isEmpty()) {
                            logger.debugf("Source not found for change: %s", changePoint.oldSource());
                            failedPoints.add(changePoint);
                            continue;
                        }

                        var existingNode = nodeResult.node().get();
                        // The matched version is retired at the change timestamp before either
                        // branch, so both retirements and renames end the old source at that time.
                        var retiredNode = retireNode(existingNode, changePoint.timestamp(), definitionWriterSupplier.get());

                        if (changePoint.isRetirement()) {
                            // For retirements, just mark as retired and remove from caches
                            pendingDefinitionCommits.add(
                                    () -> {
                                        nodeTree.recursiveRetireWithParent(retiredNode);
                                        // Returning null from computeIfPresent removes the whole
                                        // mapping for this node id. So after a retirement every
                                        // cached version of the id is gone from nodeIdCache, not
                                        // just the one removed first.
                                        nodeIdCache.computeIfPresent(retiredNode.nodeId(), (id, nodes) -> {
                                            nodes.remove(existingNode);
                                            return null;
                                        });
                                    }
                            );
                            successPoints.add(changePoint);
                            continue;
                        }

                        // For updates/renames, create a new node with the updated source path
                        var newSource = CoreHistorian.this.transformPath(changePoint.newSource());
                        // A rename keeps the node id and data type and starts the new source at
                        // the change timestamp. Any metadata is copied with its source rewritten
                        // to the new path.
                        var builder = CoreHistoricalNode.newBuilder(existingNode)
                                                        .source(newSource)
                                                        .createdTime(changePoint.timestamp());

                        if (existingNode.metadata().isPresent()) {
                            var metadata = MetadataPoint.builder(existingNode.metadata().get())
                                                        .source(newSource)
                                                        .build();
                            builder.metadata(metadata);
                        }

                        var newNode = builder.build();
                        appendDefinitionRow(newNode, definitionWriterSupplier.get());

                        // Queue updates to in-memory caches
                        pendingDefinitionCommits.add(() -> {
                            nodeTree.recursiveRetireWithParent(retiredNode);
                            updateNodeCaches(newNode);
                        });
                        successPoints.add(changePoint);
                    }
                } catch (Exception e) {
                    logger.error("Error applying source changes", e);
                    return StorageResult.exception(e, sourceChangePoints);
                } finally {
                    // Rows and cache updates for the batch are applied only when at least one
                    // change succeeded. A batch of only failed changes never opens the writer.
                    if (!successPoints.isEmpty()) {
                        if (commitAndCloseWriter(definitionWriterSupplier.get())) {
                            nodeTree.withWriteLock(() -> {
                                pendingDefinitionCommits.forEach(Runnable::run);
                            });
                        } else {
                            failedPoints.addAll(successPoints);
                            successPoints.clear();
                        }
                    }
                }

                return StorageResult.of(successPoints, failedPoints);
            });
        }

        @Override
        protected StorageResult<AnnotationChangePoint> applyAnnotationChanges(List<AnnotationChangePoint> annotationChangePoints) {
            if (annotationChangePoints.isEmpty()) {
                return StorageResult.success();
            }

            var successPoints = new ArrayList<AnnotationChangePoint>();
            var failedPoints = new ArrayList<AnnotationChangePoint>();
            return dataOperationsConfigLock.withReadLock(() -> {
                for (AnnotationChangePoint change : annotationChangePoints) {
                    try {
                        // Each change runs on its own. One failure is recorded and the loop goes
                        // on with the rest.
                        boolean success = change.isDeletion() ?
                                deleteAnnotation(change) : updateAnnotation(change);

                        if (success) {
                            successPoints.add(change);
                        } else {
                            failedPoints.add(change);
                        }
                    } catch (Exception e) {
                        logger.errorf("Error applying annotation change: %s", change, e);
                        failedPoints.add(change);
                    }
                }

                return StorageResult.of(successPoints, failedPoints);
            });
        }

        @GuardedBy("dataOperationsConfigLock.readLock")
        private boolean updateAnnotation(AnnotationChangePoint changePoint) throws SqlException {
            // An update with no value is handled as a deletion.
            if (changePoint.value() == null) {
                return deleteAnnotation(changePoint);
            }

            logger.tracef("Updating annotation: %s", changePoint);

            try (var sqlContext = QueryUtils.createExecutionContext(cairoEngine, false)) {
                UUID annId = changePoint.identifier();

                AnnotationPoint newAnnotationPoint = changePoint.updatedAnnotationPoint();
                var annValue = newAnnotationPoint.value();

                // Set bind variables
                var bindVariableService = sqlContext.getBindVariableService();
                bindVariableService.clear();
                bindVariableService.setStr(0, annValue.type());
                bindVariableService.setStr(1, annValue.notes());
                bindVariableService.setTimestamp(2, convertToMicros(changePoint.timestamp()));

                // Execute update query
                String queryString = NodeAnnotations.updateAnnotation(getTableName(QuestDbTable.ANNOTATIONS), annId);
                long rows = cairoEngine.update(queryString, sqlContext);
                logger.tracef("%d row(s) updated for annotation id: %s", rows, changePoint);

                // False when no row matched the annotation id. The change is then reported as
                // failed rather than throwing.
                return rows > 0;
            }
        }

        @GuardedBy("dataOperationsConfigLock.readLock")
        private boolean deleteAnnotation(AnnotationChangePoint changePoint) throws SqlException {
            logger.tracef("Deleting annotation: %s", changePoint);

            try (var sqlContext = QueryUtils.createExecutionContext(cairoEngine, false)) {
                UUID annId = changePoint.identifier();

                // Bind the deletion timestamp
                var bindVariableService = sqlContext.getBindVariableService();
                bindVariableService.setTimestamp(0, convertToMicros(changePoint.timestamp()));
                String queryString = NodeAnnotations.deleteAnnotation(getTableName(QuestDbTable.ANNOTATIONS), annId);

                // Mark the annotation deleted
                long rows = cairoEngine.update(queryString, sqlContext);
                logger.tracef("Marked %d row(s) deleted for annotation id: %s", rows, changePoint);

                return rows > 0;
            }
        }

        /**
         * Determines if the storage engine is not able to accept data.
         *
         * @return true if the engine is unavailable, false otherwise
         */
        @Override
        protected boolean isEngineUnavailable() {
            return ProfileStatus.ERRORED.equals(CoreHistorian.this.getStatus());
        }

        /**
         * Creates a standardized table writer for QuestDB operations.
         * Used for both definition and data table writes.
         *
         * @param tableName The name of the table to write to
         * @param operation The name of the write operation
         * @return A configured table writer instance
         */
        private TableWriterAPI getTableWriter(String tableName, String operation) {
            // The table token comes from the name recorded at verification or rename, so writes
            // follow a rename done under the write lock.
            var tableToken = cairoEngine.getTableTokenIfExists(tableName);
            return cairoEngine.getTableWriterAPI(tableToken, operation);
        }

        /**
         * Finds a node in the cache that matches both the raw source and timestamp, ensuring the raw source
         * of the timestamp falls within the active time range of the node
         *
         * @param point The TemporalPoint to look up
         * @return NodeLookupResult with either an existing node retrieved from the query cache or database, or a node to be used to create a new definition
         */
        private NodeLookupResult lookupMatchingNode(TemporalPoint<?, ?> point) {
            // Points are looked up by the normalised, lowercased path. That is the same key
            // appendDefinitionRow uses for tempDefinitionCache. So a definition appended earlier
            // in the same batch is found here, even though the main caches are only updated after
            // the batch commits.
            var normalizedPath = CoreHistorian.this.transformPath(point.source());
            String pathStr = normalizedPath.toString().toLowerCase();

            // Check temporary definition cache first (for very recent nodes)
            CoreHistoricalNode node = tempDefinitionCache.getIfPresent(pathStr);

            // Check main cache if not found
            if (node == null) {
                Optional<CoreHistoricalNode> nodeOptional = CoreHistorian.this.findNode(normalizedPath);

                if (nodeOptional.isEmpty()) {
                    return NodeLookupResult.none();
                }

                node = nodeOptional.get();
            }

            Instant pointTimestamp = point.timestamp();

            // Check for an active node at this pointTimestamp
            if (node.isActiveAt(pointTimestamp)) {
                // The version found already covers the point's timestamp, so it is matched as is
                // and no definition row is written.
                return NodeLookupResult.match(node);
            }

            // If there are any other node versions loaded already, check their time active
            NodeList nodeList = nodeIdCache.get(node.nodeId());
            Optional<CoreHistoricalNode> nodeOptional;
            // nodeIdCache holds every version registered through updateNodeCaches or fetched by
            // queryForPriorNode. This searches those versions for the one whose active range holds
            // the point.
            if (nodeList != null) {
                nodeOptional = nodeList.findNodeCoveringTimestamp(pointTimestamp);
            } else {
                // No other versions cached for this node
                nodeOptional = Optional.empty();
            }
            if (nodeOptional.isPresent()) {
                return NodeLookupResult.match(nodeOptional.get());
            }

            // If timestamp is before node creation, check database for previous version
            boolean shouldCreate;
            // The point predates the version found, so the definitions table is searched for an
            // earlier version with the same node id. Example: version created at 10:00, point at
            // 09:00, so only versions active before 09:00 are considered. In the else branch the
            // point is at or after creation but outside the version's range. A new unretired
            // version starting at the point's timestamp is then returned for creation.
            if (pointTimestamp.isBefore(node.createdTime())) {
                var previousNode = queryForPriorNode(node.nodeId(), pointTimestamp);

                // With no earlier version, the new version fills the gap from the point up to the
                // cached version's creation. In the example it is created 09:00 and retired 10:00,
                // and keeps the same node id.
                if (previousNode.isEmpty()) {
                    // No previous node found, create a new one
                    node = CoreHistoricalNode.newBuilder(node)
                                             .createdTime(pointTimestamp)
                                             .retiredTime(node.createdTime())
                                             .build();

                    shouldCreate = true;
                } else {
                    node = previousNode.get();
                    // An earlier version that already covers the point is matched without a new
                    // row.
                    shouldCreate = !node.isActiveAt(pointTimestamp);

                    // Previous node found, adjust its active time
                    if (shouldCreate) {
                        // The earlier version does not reach the point, so its retired time
                        // becomes the point's timestamp. Metadata points also replace its
                        // metadata. The result is written as a new definition row by the caller.
                        var builder = CoreHistoricalNode.newBuilder(node).createdTime(node.createdTime()).retiredTime(pointTimestamp);
                        if (point instanceof MetadataPoint mp) {
                            builder.metadata(mp);
                        }
                        node = builder.build();
                    }
                }
            } else {
                // Timestamp is after node creation, adjust its created timestamp
                node = CoreHistoricalNode.newBuilder(node)
                                         .createdTime(pointTimestamp)
                                         .unretire()
                                         .build();
                shouldCreate = true;
            }

            // Return NodeLookupResult regardless of whether the node was completely matched or should be created
            return NodeLookupResult.of(node, shouldCreate);
        }

        /**
         * Attempts to find node data for a period prior to current node data, searches
         * the nodes table. Any returned data should supersede and be taken instead of cached data.
         *
         * @param nodeId     The node to fetch
         * @param activeTime The time for which to check if data is already available
         * @return Result for a node expected to be used in replacement of cached data. If returning a result, it is assumed
         * that the supplied nodeId is available for this time.
         */
        private Optional<CoreHistoricalNode> queryForPriorNode(UUID nodeId, Instant activeTime) {
            // Creates time range that goes back to the beginning for the parameterized node to see if there is a prior node.
            TimeRange timeRange = TimeRange.exclusive(Instant.EPOCH, activeTime);
            logger.tracef("Performing fresh node lookup query for nodeId: %s, timeRange: %s", nodeId, timeRange);

            // The time range is exclusive and starts at the epoch, so only a version created
            // before activeTime can come back. The lookup takes the data read lock through
            // queryForHistoricalNodes.
            var nodeOptional = queryEngine.queryForHistoricalNodesById(Set.of(nodeId), timeRange)
                                          .values()
                                          .stream()
                                          .findFirst();

            // Add any found node to the ID cache
            nodeOptional.ifPresent(node -> nodeIdCache.computeIfAbsent(node.nodeId(),
                                                                       k -> new NodeList())
                                                      .add(node));

            // Any version found is also added to nodeIdCache before returning. Later points in the
            // same range are then matched from memory without another query.
            return nodeOptional;
        }

        /**
         * Creates a node for the metadata's source, or a copy of an existing node, carrying the metadata
         *
         * @param metadata     The metadata for the historical node
         * @param existingNode The node to base the new node on, or null to start from the metadata's source and timestamp
         * @return newly created node
         */
        private CoreHistoricalNode createNewNode(MetadataPoint metadata, @Nullable CoreHistoricalNode existingNode) {
            // Create the new node with starting timestamp from the metadata
            CoreHistoricalNode.Builder nodeBuilder;
            // A new node gets the metadata's source and timestamp. An existing node keeps its id
            // and created and retired times, and only its data type and metadata are replaced.
            if (existingNode == null) {
                nodeBuilder = CoreHistoricalNode.newBuilder()
                                                .source(CoreHistorian.this.transformPath(metadata.source()))
                                                .createdTime(metadata.timestamp());
            } else {
                nodeBuilder = CoreHistoricalNode.newBuilder(existingNode);
            }

            // Determine the data type from the metadata
            getDataType(metadata).ifPresent(nodeBuilder::dataType);

            // Add the point metadata to the new node
            return nodeBuilder.metadata(metadata).build();
        }

        /**
         * Appends a new historical node definition to the appropriate QuestDB table.
         *
         * @param node             The historical node to store
         * @param definitionWriter The table writer for database operations
         */
        private void appendDefinitionRow(CoreHistoricalNode node, TableWriterAPI definitionWriter) {

            // Add the operation to the MDC so we can easily filter rows for different operations.
            try (var c = logger.mdcPutClosable("operation", "insert_node")) {

                // Definitions row layout: node id symbol, lowercased path, data type byte,
                // designated timestamp (created time) in column 3, and retired time in column 4.
                // createHistoricalNode reads the columns back in this order. The data type's int
                // value must fit a signed byte, because any negative byte is read back as no type.
                logger.tracef("Appending row for node definition: %s", node);

                // Convert the timestamp to microseconds (QuestDB base unit)
                long createdTimeMicro = convertToMicros(node.createdTime());

                // Create QuestDB row writer with the node's created timestamp
                TableWriter.Row row = definitionWriter.newRow(createdTimeMicro);

                // Store the historical node ID
                UUID nodeId = node.nodeId();
                row.putSym(0, nodeId.toString());

                // Store the path and ID in the definitions table
                String historicalPath = node.source().toString().toLowerCase();
                // This lowercased path is also the tempDefinitionCache key written below.
                row.putVarchar(1, new Utf8String(historicalPath));

                // Store the data type, using -1 for null types
                row.putByte(2, (byte) node.dataType()
                                          .map(DataType::getIntValue)
                                          .orElse(-1).intValue());

                // Convert optional retired time to microseconds, or use NULL equivalent if empty
                long retiredTimeMicro = node.retiredTime()
                                            .map(CoreHistorian::convertToMicros)
                                            .orElse(Long.MIN_VALUE);
                // A node with no retired time stores Long.MIN_VALUE, which reads back as null and
                // therefore as still active.
                row.putTimestamp(4, retiredTimeMicro);

                // Append the row to the writer
                row.append();

                // Update the temporary definition cache
                tempDefinitionCache.put(historicalPath, node);
            }
        }

        /**
         * Metadata rows hold the node id and the PropertySet as JSON, timestamped with the
         * metadata time. They are read back by createHistoricalNode and doQueryMetadata.
         */
        private void appendMetadataRow(MetadataPoint metadata, UUID nodeId, TableWriterAPI metadataWriter) {
            // Add the operation to the MDC so we can easily filter rows for different operations.
            try (var c = logger.mdcPutClosable("operation", "insert_metadata")) {
                logger.tracef("Appending row for metadata: %s", metadata);

                // Convert the timestamp to microseconds (QuestDB base unit)
                long metadataTimeMicros = convertToMicros(metadata.timestamp());

                // Create QuestDB row writer with the metadata's timestamp
                TableWriter.Row row = metadataWriter.newRow(metadataTimeMicros);
                row.putSym(0, nodeId.toString());

                // Convert PropertySet to JSON string
                var metadataJson = new Utf8String(METADATA_GSON.toJson(metadata.value()));
                row.putVarchar(1, metadataJson);

                // Append the row to the writer
                row.append();
            }
        }

        /**
         * Validates that a temporal point's data type matches the node's data type.
         * If there is a mismatch, the node is retired and a new one with the correct type is created.
         * If node does not exist, a new node is created for the incoming point.
         * To further clarify, it returns a node that a data point should be appended to.
         *
         * @param point            The temporal point whose type needs validation
         * @param definitionWriter The table writer for database operations
         * @return The matching or newly created historical node
         */
        private <P extends TemporalPoint<?, ?>> NodeValidationResult validatePointType(
                P point,
                Supplier<TableWriterAPI> definitionWriter
        ) {
            // Returns the node a point should be written against, appending definition rows as
            // needed. Any returned commit action updates the caches once the definitions writer is
            // committed.
            NodeLookupResult nodeLookupResult = lookupMatchingNode(point);
            Optional<CoreHistoricalNode> nodeOptional = nodeLookupResult.node;
            if (nodeOptional.isEmpty() || nodeLookupResult.shouldCreate) {
                logger.tracef("Node not found for point with source and timestamp: %s, %s", point.source(), point.timestamp());

                // Create the new node with starting timestamp from the metadata
                MetadataPoint existingMetadata = nodeLookupResult.node().flatMap(CoreHistoricalNode::metadata).orElse(null);
                // When the point is not itself metadata, the looked-up node's metadata is carried
                // over into the new version's metadata so it is not lost.
                MetadataPoint newMetadata = createNewMetadata(point, existingMetadata);
                CoreHistoricalNode newHistoricalNode =
                        createNewNode(newMetadata, nodeOptional.orElse(null));
                appendDefinitionRow(newHistoricalNode, definitionWriter.get());

                // The cache update is deferred to the batch's finally block, after the definitions
                // writer commit. Until then tempDefinitionCache serves lookups for this node.
                return NodeValidationResult.commit(newHistoricalNode, CoreHistorian.this::updateNodeCaches);
            }

            CoreHistoricalNode currentHistoricalNode = nodeOptional.get();
            // Reached only with shouldCreate false, so the node came from a match. This check
            // moves its created or retired time to take in the point.
            if (!currentHistoricalNode.isActiveAt(point.timestamp())) {
                logger.tracef("Node found for point with source and timestamp: %s, %s, but is invalid range.", point.source(), point.timestamp());
                CoreHistoricalNode newNode = updateNodeTimeAvailable(currentHistoricalNode, point.timestamp(), definitionWriter);

                return NodeValidationResult.commit(newNode, CoreHistorian.this::updateNodeCaches);
            }

            // Check data point data type matches existing node, making a new node when it does not
            if (point instanceof DataPoint<?> dataPoint) {
                return validateDataType(dataPoint, currentHistoricalNode, definitionWriter);
            } else {
                return NodeValidationResult.complete(currentHistoricalNode);
            }
        }

        /**
         * Check data point data type matches existing node, making a new node when it does not match.
         */
        private NodeValidationResult validateDataType(
                DataPoint<?> point,
                CoreHistoricalNode node,
                Supplier<TableWriterAPI> definitionWriter
        ) {
            // Let's make sure we don't coerce the value type when we check it
            Optional<DataType> pointTypeOptional = getDataType(point);
            // A point with no value class keeps the node as is. appendDataPointRow then coerces
            // the value using the node's data type.
            if (pointTypeOptional.isEmpty()) {
                // If data point did not have a type, we need to coerce the value to the node's data type when storing
                logger.tracef("No explicit value type for point in node %s. Will attempt coercion during storage.", node.nodeId());
                return NodeValidationResult.complete(node);
            }

            DataType pointType = pointTypeOptional.get();
            Optional<DataType> nodeDataType = node.dataType();

            // Node has no type yet, so the point's type is adopted and written as a new definition
            // row without retiring anything.
            if (nodeDataType.isEmpty()) {
                // The metadata was somehow stored before the data point, but did not have the type
                // or they came in at the same time, either way, we should try to set the type on the node

                logger.tracef("No data type found for node %s. Updating with type %s.", node.nodeId(), pointType);
                var updatedNode = CoreHistoricalNode.newBuilder(node)
                                                    .dataType(pointType)
                                                    .build();
                appendDefinitionRow(updatedNode, definitionWriter.get());
                return NodeValidationResult.commit(updatedNode, CoreHistorian.this::updateNodeCaches);
            } else if (nodeDataType.get() != pointType) {
                // Types don't match - retire current node and create new one with correct type
                logger.tracef("Data type mismatch for node %s. Expected: %s, Got: %s. Retiring and creating new node.",
                        node.nodeId(), nodeDataType.get(), pointType);

                // Get the current retirement time if it exists, we will keep it in case we process
                // a point for this node that is newer
                Optional<Instant> originalRetiredTime = node.retiredTime();

                // On a type change the old version is retired at the point's timestamp and a new
                // version with the same node id starts there. The new version keeps the old
                // retired time if there was one. Example: LONG node created 08:00, retired 12:00,
                // Double point at 10:00. The old version is written retired at 10:00 and a DOUBLE
                // version is written created 10:00, retired 12:00.
                retireNode(node, point.timestamp(), definitionWriter.get());

                // Create new node with correct type
                var newNodeBuilder = CoreHistoricalNode.newBuilder(node)
                                                       .createdTime(point.timestamp())
                                                       .dataType(pointType);

                if (originalRetiredTime.isPresent()) {
                    newNodeBuilder.retiredTime(originalRetiredTime.get());
                } else {
                    newNodeBuilder.unretire();
                }

                var newNode = newNodeBuilder.build();

                appendDefinitionRow(newNode, definitionWriter.get());
                return NodeValidationResult.commit(newNode, CoreHistorian.this::updateNodeCaches);
            }

            // Data types match - use the existing node
            return NodeValidationResult.complete(node);
        }

        private NodeValidationResult validateMetadataDataType(
                MetadataPoint point,
                CoreHistoricalNode node,
                Supplier<TableWriterAPI> definitionWriter
        ) {
            Optional<DataType> incomingDataType = getDataType(point);
            Optional<DataType> existingDataType = node.dataType();

            // If the new incoming metadata has a DataType, but the existing one did not, update the node with the new DataType
            if (incomingDataType.isPresent() && existingDataType.isEmpty()) {
                logger.tracef("No data type found for node %s. Updating with type %s.", node.nodeId(), incomingDataType.get());

                CoreHistoricalNode updatedNode = CoreHistoricalNode.newBuilder(node)
                                                                   .metadata(point)
                                                                   .dataType(incomingDataType.get())
                                                                   .build();

                appendDefinitionRow(updatedNode, definitionWriter.get());

                // Empty consumer: doStoreMetadata updates the caches itself through
                // pendingCommits. The commit result only signals that a definition row was
                // appended.
                return NodeValidationResult.commit(updatedNode, n -> {
                });
            } else if (incomingDataType.isPresent() && !incomingDataType.equals(existingDataType)) {
                // If the new data type and the existing data type both exist, but they are different, retire the current node and create a new one
                logger.tracef("Data type mismatch for node %s. Expected: %s, Got: %s. Retiring and creating new node.",
                        node.nodeId(), existingDataType.get(), incomingDataType.get());

                // Get the current retirement time if it exists, we will keep it in case we process
                // a point for this node that is newer
                Optional<Instant> originalRetiredTime = node.retiredTime();

                retireNode(node, point.timestamp(), definitionWriter.get());

                // Create new node
                var newNodeBuilder = CoreHistoricalNode.newBuilder(node)
                                                       .createdTime(point.timestamp())
                                                       .metadata(point)
                                                       .dataType(incomingDataType.get());

                if (originalRetiredTime.isPresent()) {
                    newNodeBuilder.retiredTime(originalRetiredTime.get());
                } else {
                    newNodeBuilder.unretire();
                }

                CoreHistoricalNode newNode = newNodeBuilder.build();

                appendDefinitionRow(newNode, definitionWriter.get());

                // Empty consumer for the same reason as above: the cache update is queued by
                // doStoreMetadata.
                return NodeValidationResult.commit(newNode, n -> {
                });
            } else {
                // Update existing node metadata
                CoreHistoricalNode.Builder nodeBuilder = CoreHistoricalNode.newBuilder(node)
                                                                           .metadata(point);
                incomingDataType.ifPresent(nodeBuilder::dataType);
                // Same data type, or no incoming type: no definition row is written. Only the node
                // returned to the caller carries the new metadata, and the metadata row is
                // appended by doStoreMetadata.
                return NodeValidationResult.complete(nodeBuilder.build());
            }
        }

        private CoreHistoricalNode updateNodeTimeAvailable(
                CoreHistoricalNode node,
                Instant newTime,
                Supplier<TableWriterAPI> definitionWriter
        ) {
            logger.tracef("Updating node %s with new time available %s.", node.nodeId(), newTime);
            CoreHistoricalNode.Builder nodeBuilder = CoreHistoricalNode.newBuilder(node);

            // Example: node created 10:00. A point at 09:00 moves creation back to 09:00. A point
            // at 11:00 on a node not active then sets the retired time to 11:00.
            if (newTime.isBefore(node.createdTime())) {
                // Adjust node creation time to new time if it is before the current creation time
                nodeBuilder.createdTime(newTime);
            } else {
                // Otherwise assume node is being retired
                nodeBuilder.retiredTime(newTime);
            }

            CoreHistoricalNode newNode = nodeBuilder.build();
            appendDefinitionRow(newNode, definitionWriter.get());

            return newNode;
        }

        /**
         * Writes a definition row with the retired time set and returns the new version. Caches
         * are not touched here; callers queue their own updates.
         */
        private CoreHistoricalNode retireNode(
                CoreHistoricalNode node,
                Instant timestamp,
                TableWriterAPI writer
        ) {
            logger.tracef("Retiring node %s.", node.nodeId());
            CoreHistoricalNode newNode = CoreHistoricalNode.newBuilder(node)
                                                           .retiredTime(timestamp)
                                                           .build();
            appendDefinitionRow(newNode, writer);

            return newNode;
        }

        // Updates any currently active nodes with the old system name to the new system name
        private void onSystemNameUpdate(String newSystemName) {
            var now = Instant.now();

            // Get every currently active node whose source is under sys[OLD_SYSTEM_NAME]
            // and apply the change to each
            var sysPath = QualifiedPath.of("sys", currentSystemName);

            // Searching for nested to ensure nodeId cache is also updated
            var nodes = nodeTree.getAllNestedChildren(sysPath);

            // Only currently active, non-implicit nodes under sys/<current name> are renamed.
            // Retired versions keep their old source.
            var sourceChangePoints = nodes.stream().filter(CoreHistoricalNode::isCurrentlyActive)
                                          .filter(Predicate.not(CoreHistoricalNode::isImplicit))
                                          .map(node -> {
                var oldSource = node.source();
                var newSource = oldSource.replace("sys", newSystemName);
                return SourceChangePoint.update(oldSource, newSource, now);
            }).toList();

            logger.infof("[%s] Applying system source change to %d active nodes: '%s' -> '%s'",
                    historianName, nodes.size(), currentSystemName, newSystemName);

            var result = applySourceChanges(sourceChangePoints);
            if (!result.failedData().isEmpty()) {
                logger.errorf("[%s] Failed to apply system source change for %d nodes on handling system name update",
                        historianName, result.failedData().size());
            }

            // The stored name advances even when some changes failed, so later updates compare
            // against the new name.
            currentSystemName = newSystemName;
        }
    }

    /**
     * Data points take their type from the value class. Metadata takes it from the DataType
     * property, and anything else has no type.
     */
    private static Optional<DataType> getDataType(TemporalPoint<?, ?> point) {
        if (point instanceof DataPoint<?> dataPoint) {
            // If the point is a datapoint, the type will be the value class of the datapoint
            return dataPoint.valueClass().map(DataType::getTypeForClass);
        } else if (point instanceof MetadataPoint metadataPoint) {
            // If it's a MetadataPoint, get the DataType from the properties
            return Optional.ofNullable(metadataPoint.value().get(WellKnownTagProps.DataType));
        } else {
            return Optional.empty();
        }
    }

    private class BrowseExecutor {

        /**
         * Static, so continuations from every historian share one cache. Ids are random UUIDs.
         * Entries expire 10 minutes after being written, and beyond 100 the oldest are evicted,
         * making their continuation ids unusable.
         */
        private static final Cache<String, BrowseExecutor> CURRENT_CACHE = CacheBuilder.newBuilder()
                                                                                       .expireAfterWrite(10, TimeUnit.MINUTES)
                                                                                       .maximumSize(100)
                                                                                       .build();

        private final LoggerEx logger;

        private BrowseFilter filter;
        private String browseId;
        private BrowsePublisher publisher;
        private Iterator<CoreHistoricalNode> nodes;
        private QualifiedPath currentRoot;
        private CoreHistoricalNode lastProcessedNode;

        private static void addContinuation(String id, BrowseExecutor executor) {
            CURRENT_CACHE.put(id, executor);
        }

        private static void removeContinuation(String id) {
            CURRENT_CACHE.invalidate(id);
        }

        private BrowseExecutor(
                QualifiedPath root,
                BrowseFilter filter,
                BrowsePublisher publisher,
                LoggerEx parentLogger
        ) {
            this.currentRoot = root;
            this.filter = filter;
            this.publisher = publisher;
            this.browseId = UUID.randomUUID().toString();
            this.logger = parentLogger.createSubLogger("browse");
        }

        public static BrowseExecutor resumeFromContinuation(
                String continuationId,
                BrowseFilter filter,
                BrowsePublisher publisher
        ) {
            BrowseExecutor executor = CURRENT_CACHE.getIfPresent(continuationId);
            if (executor != null) {
                executor.filter = filter;
                executor.publisher = publisher;
                executor.updateCurrentRoot();
            }
            return executor;
        }

        private void updateCurrentRoot() {
            // Resuming goes on with the saved iterator, after the last node processed; the root
            // names that node in the log.
            if (lastProcessedNode != null) {
                currentRoot = lastProcessedNode.source();
            }
        }

        private void execute() {
            logger.debugf("Starting browse operation. {Root: %s, Filter: %s}", currentRoot, filter);
            long start = System.currentTimeMillis();
            browse();
            logger.debugf("Finished browse operation. {Total: %s, Duration: %s, Continuation: %s}",
                    publisher.getResultCount(),
                    FormatUtil.formatDurationSince(start),
                    browseId != null
            );
        }

        private void browse() {
            if (nodes == null) {
                nodes = nodeTree.browse(currentRoot).iterator();
            }

            boolean cacheExecutor = false;
            // The max-results check runs before taking the next node. A browse stops exactly at
            // the limit with the remaining iterator kept for a continuation.
            while (nodes.hasNext()) {
                if (publisher.isCanceled()) {
                    break;
                }

                // Check for max results
                if (filter.hasMaxResults() && publisher.getResultCount() >= filter.getMaxResults()) {
                    logger.debugf("Max results reached. Stopping browse operation.");
                    cacheExecutor = true;
                    break;
                }

                CoreHistoricalNode node = nodes.next();
                processNode(node);
                // Recorded even for nodes that processNode filtered out, so a resumed browse
                // starts from the last node visited.
                lastProcessedNode = node;
            }

            // Only a max-results stop is resumable. Cancellation or exhaustion drops the cached
            // executor and clears browseId, which execute logs as no continuation.
            if (cacheExecutor) {
                publisher.setContinuationPoint(browseId);
                addContinuation(browseId, this);
            } else {
                removeContinuation(browseId);
                browseId = null;
            }
        }

        private void processNode(CoreHistoricalNode node) {
            QualifiedPath path = node.source();
            if (!filter.checkNameFilters(path)) {
                return;
            }
            // Retired nodes appear only when the INCLUDE_RETIRED trait is true. The name filter is
            // applied first in either case.
            if (node.retiredTime().isEmpty() || Boolean.TRUE.equals(filter.getOrDefaultTrait(HistorianBrowseTraits.INCLUDE_RETIRED))) {
                String lastPathId = path.getLastPathComponentId();
                String lastPath = path.getLastPathComponent();
                var b = publisher.newNode(lastPathId, lastPath)
                                 .creationTime(node.createdTime())
                                 .retiredTime(node.retiredTime().orElse(null));
                var meta = node.metadata();
                boolean includeMeta = Boolean.TRUE.equals(filter.getOrDefaultTrait(HistorianBrowseTraits.INCLUDE_METADATA));
                if (includeMeta && meta.isPresent()) {
                    b = b.metadata(meta.get());
                }
                boolean hasChildren = !nodeTree.getChildren(path).isEmpty();
                b = b.hasChildren(hasChildren);
                // In recursive mode a node with children is published through a child executor on
                // publisher.recurse rather than with add(). The child has its own browseId and
                // continuation.
                if (filter.isRecursive() && hasChildren) {
                    QualifiedPath source = node.source();
                    BrowseExecutor childExecutor = new BrowseExecutor(source, filter, publisher.recurse(source), logger);
                    childExecutor.execute();
                } else {
                    b.add();
                }
            }
        }
    }

    /**
     * All versions of one node id, kept sorted by the node's natural ordering. The binary searches
     * below rely on that order, which the searches treat as created time. Every access takes this
     * list's own lock.
     */
    private static class NodeList {
        private final List<CoreHistoricalNode> nodes = new ArrayList<>();
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        /**
         * Adds a new node to the list and maintains timestamp ordering.
         * This is a write operation.
         */
        public boolean add(CoreHistoricalNode node) {
            lock.writeLock().lock();
            try {
                return addNodeInternal(node);
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Returns a copy of all node versions in the list
         */
        public List<CoreHistoricalNode> getAllNodeVersions() {
            lock.readLock().lock();
            try {
                // It's safer to only return an unmodifiable copy
                return List.copyOf(nodes);
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * Finds the node matching the exact createdTimestamp.
         * This is a read operation.
         */
        public Optional<CoreHistoricalNode> findNodeByCreatedTimestamp(Instant createdTimestamp) {
            // Create a search key - we only care about the exact match of instant
            CoreHistoricalNode searchKey = CoreHistoricalNode.createTimestampNode(createdTimestamp);
            lock.readLock().lock();
            try {
                int index = Collections.binarySearch(nodes, searchKey);
                return index >= 0 ? Optional.of(nodes.get(index)) : Optional.empty();
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * Finds the node active at the given timestamp.
         * This is a read operation.
         */
        public Optional<CoreHistoricalNode> findActiveNodeAt(Instant timestamp) {
            // Create a search key for the timestamp
            CoreHistoricalNode searchKey = CoreHistoricalNode.createTimestampNode(timestamp);
            lock.readLock().lock();
            try {
                if (nodes.isEmpty()) {
                    return Optional.empty();
                }

                // Floor lookup: take the last version created at or before the timestamp, then
                // check it is active. Example: versions created 08:00, 10:00 and 12:00, lookup at
                // 11:00. binarySearch returns -3, the insertion point is 2, and the candidate is
                // index 1 (10:00).
                int index = Collections.binarySearch(nodes, searchKey);
                int candidateIndex;

                if (index >= 0) {
                    candidateIndex = index;
                } else {
                    // the insertion point (where the element *would* go)
                    int insertionPoint = -(index + 1);
                    // The candidate is the node just before the insertion point.
                    candidateIndex = insertionPoint - 1;
                }

                // The timestamp precedes every version, so none can cover it.
                if (candidateIndex < 0) {
                    return Optional.empty();
                }

                // Get the candidate node and check if it covers our target timestamp.
                CoreHistoricalNode candidateNode = nodes.get(candidateIndex);
                if (candidateNode.isActiveAt(timestamp)) {
                    return Optional.of(candidateNode);
                } else {
                    return Optional.empty();
                }
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * Returns the currently active node, if one exists.
         * This is a read operation.
         */
        public Optional<CoreHistoricalNode> findCurrentActiveNode() {
            lock.readLock().lock();
            try {
                if (nodes.isEmpty()) {
                    return Optional.empty();
                }

                // Only the last version in created-time order can be the current one.
                CoreHistoricalNode latestNode = nodes.get(nodes.size() - 1);

                if (latestNode.isCurrentlyActive()) {
                    return Optional.of(latestNode);
                }

                return Optional.empty();
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * Removes a specific node instance from the list.
         * This is a write operation.
         */
        public boolean remove(CoreHistoricalNode node) {
            lock.writeLock().lock();
            try {
                return nodes.remove(node);
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * A helper for read-locked searching that doesn't create a copy.
         */
        private Optional<CoreHistoricalNode> findNodeCoveringTimestamp(Instant timestamp) {
            // Same floor lookup as findActiveNodeAt, under the read lock and without a copy.
            lock.readLock().lock();
            try {
                return findActiveNodeAtInternal(timestamp);
            } finally {
                lock.readLock().unlock();
            }
        }

        private Optional<CoreHistoricalNode> findActiveNodeAtInternal(Instant timestamp) {
            CoreHistoricalNode searchKey = CoreHistoricalNode.createTimestampNode(timestamp);
            int index = Collections.binarySearch(nodes, searchKey);
            int candidateIndex;
            if (index >= 0) {
                candidateIndex = index;
            } else {
                int insertionPoint = -(index + 1);
                candidateIndex = insertionPoint - 1;
            }
            if (candidateIndex < 0) {
                return Optional.empty();
            }
            CoreHistoricalNode candidateNode = nodes.get(candidateIndex);
            return candidateNode.isActiveAt(timestamp) ? Optional.of(candidateNode) : Optional.empty();
        }

        /**
         * Internal helper for adding a node, assumes the write lock is held.
         */
        private boolean addNodeInternal(CoreHistoricalNode nodeToAdd) {
            // Insertion keeps the list sorted. Among versions with the same created time, an equal
            // node is not added twice and a new one goes after the run of equal times.
            int index = Collections.binarySearch(nodes, nodeToAdd);

            if (index >= 0) {
                Instant createdTs = nodeToAdd.createdTime();

                // Search backward for equal timestamps
                int start = index;
                // binarySearch may land anywhere in a run of equal created times, so the run is
                // widened in both directions before the duplicate check.
                while (start > 0 && nodes.get(start - 1).createdTime().equals(createdTs)) {
                    start--;
                }

                // Search forward for equal timestamps
                int end = index + 1;
                while (end < nodes.size() && nodes.get(end).createdTime().equals(createdTs)) {
                    end++;
                }

                for (int i = start; i < end; i++) {
                    if (nodes.get(i).equals(nodeToAdd)) {
                        return false;
                    }
                }

                nodes.add(end, nodeToAdd);
            } else {
                int insertionPoint = -(index + 1);
                nodes.add(insertionPoint, nodeToAdd);
            }
            return true;
        }
    }

    /**
     * Path tree of the latest node per source. Retirement state spreads to parent entries: a
     * parent is retired when none of its children is active, and a retired implicit parent is
     * unretired when a child becomes active.
     */
    private static class NodeTree extends HistoricalNodeTree<CoreHistoricalNode> {

        private NodeTree() {
            super(CoreHistoricalNode::createImplicitNode);
        }

        /**
         * This should only be called after the node cache verifies the new node actually replaces the current node stored in this tree
         */
        private void registerNode(CoreHistoricalNode node) {
            // Callers must first decide the node replaces the current one, as updateNodeCaches
            // does. Parent retirement state is then recomputed from this node.
            withWriteLock(() -> {
                super.put(node.source(), node);
                updateParentRetirementState(node);
            });
        }

        /**
         * Stores a retired node in the tree, then retires its parents once none of their children are active.
         */
        private void recursiveRetireWithParent(CoreHistoricalNode node) {
            // Only retired nodes go this way. The leaf is replaced in place and the walk moves to
            // the parent, stopping at an empty parent path.
            withWriteLock(() -> {
                QualifiedPath path = node.source();
                if (node.retiredTime().isEmpty()) {
                    return; // Only retired nodes are handled here
                }

                // The current node is now retired
                // Ensure node is retired in the tree
                var treeNode = super.findNode(path, false);
                if (treeNode == null) {
                    return; // Path is not found
                }
                treeNode.setLeafValue(node);

                // Parent next in recursion
                QualifiedPath parentPath = node.source().getParentPath();
                if (parentPath.getPathLength() == 0) {
                    return; // Meta path exceeded base provider, recursion finished
                }

                recursiveRetireWithParent(parentPath);
            });
        }

        private void recursiveRetireWithParent(QualifiedPath path) {
            // Ensure all children are retired, then we can mark a node retired
            withWriteLock(() -> {
                var treeNode = super.findNode(path, false);
                if (treeNode == null) {
                    return; // Path is not found
                }

                // A parent is retired only when none of its children is active. One active child
                // stops the walk upward.
                boolean anyUnretired = areAnyNodesUnretired(treeNode.getChildrenValues());
                if (anyUnretired) {
                    return; // No recursive retiring can occur while there are active children still
                }

                retireHistoricalNode(treeNode);

                // All nodes are retired, so we should check parent
                // Parent next in recursion
                QualifiedPath parentPath = path.getParentPath();
                if (parentPath.getPathLength() == 0) {
                    return; // Meta path exceeded base provider, recursion finished
                }

                // If the current path does not have all of its nodes retired, don't keep going.
                PathTree.TreeNode parentNode = super.findNode(parentPath, false);
                // The walk continues only while each parent's children are all retired.
                if (parentNode != null && areAllNodesRetired(parentNode.getChildrenValues())) {
                    recursiveRetireWithParent(parentPath);
                }
            });
        }

        @GuardedBy("withWriteLock()")
        private void retireHistoricalNode(PathTree.TreeNode treeNode) {
            // Top-level entries, having no parent tree node, are never retired by this walk.
            PathTree.TreeNode parentTreeNode = treeNode == null ? null : treeNode.getParent();
            if (parentTreeNode == null) {
                // Does not need to be retired if it has no parent, or if its parent does not exist
                return;
            }

            CoreHistoricalNode leafValue = (CoreHistoricalNode) treeNode.getLeafValue();

            // Retire implicit or still-active leaf values
            if (leafValue.isImplicit() || leafValue.retiredTime().isEmpty()) {
                // Implicit leaves are given a retired time here even if they have one, as are
                // active leaves. Explicit leaves already retired keep their own retired time.
                leafValue = CoreHistoricalNode.newBuilder(leafValue).retire().build();
                treeNode.setLeafValue(leafValue);
            }
        }

        private void updateParentRetirementState(CoreHistoricalNode node) {
            withWriteLock(() -> {
                // A retired node retires upward. An active node unretires implicit parents upward.
                node.retiredTime()
                    .ifPresentOrElse(
                            (rt) -> recursiveRetireWithParent(node),
                            () -> recursiveUnretireWithParent(node.source()));
            });
        }

        /**
         * Recurses up the parent nodes of a given path to ensure active children have
         * unretired parents.
         * Only to be called when an unretired node is first stored.
         * @param path The active path the recursion starts at
         */
        private void recursiveUnretireWithParent(QualifiedPath path) {
            withWriteLock(() -> {
                var treeNode = super.findNode(path, false);
                if (treeNode == null) {
                    return; // Path is not found
                }

                // Parent next in recursion
                QualifiedPath parentPath = path.getParentPath();
                if (parentPath.getPathLength() == 0) {
                    return; // Meta path exceeded base provider, recursion finished
                }

                PathTree.TreeNode parentNode = super.findNode(parentPath, false);
                if (parentNode == null) {
                    return; // No node at current parent recursion path
                }

                // Unretire a retired implicit parent once any of its children is active
                CoreHistoricalNode parentLeafValue = (CoreHistoricalNode) parentNode.getLeafValue();
                // Only implicit parents are unretired. The walk still goes on to the root so
                // higher implicit parents are checked too.
                if (isRetiredImplicit(parentLeafValue)) {
                    if (areAnyNodesUnretired(parentNode.getChildrenValues())) {
                        parentLeafValue = CoreHistoricalNode.newBuilder(parentLeafValue).unretire().build();
                        parentNode.setLeafValue(parentLeafValue);
                    }
                }

                // Recursively travel further
                recursiveUnretireWithParent(parentPath);
            });
        }

        private static boolean isRetiredImplicit(CoreHistoricalNode node) {
            return node.isImplicit() && node.retiredTime().isPresent();
        }

        /**
         * Checks that all nodes are retired
         */
        private static boolean areAllNodesRetired(Collection<CoreHistoricalNode> nodes) {
            return nodes.stream().allMatch((n) -> n.retiredTime().isPresent());
        }

        /**
         * Checks that some are not retired
         */
        private static boolean areAnyNodesUnretired(Collection<CoreHistoricalNode> nodes) {
            return nodes.stream().anyMatch(node -> node.retiredTime().isEmpty());
        }
    }
}
