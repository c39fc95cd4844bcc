/*
 * Runs a historian on the shared embedded QuestDB engine, keeping node definitions, metadata, data
 * points and annotations in separate tables. Startup takes the engine, creates or verifies the
 * tables (retrying after 60 seconds on failure), loads each source's latest definition into a path
 * tree and a per-node-ID version cache, and schedules pruning or archiving of old partitions when
 * configured. The inner QueryEngine resolves request paths through the caches and reads rows with
 * compiled SQL. The inner StorageEngine matches each incoming point to a node version, appends
 * data and definition rows through table writers, commits them, and only then updates the caches
 * under the tree's write lock. Queries, writes and partition pruning or detaching hold the read
 * side of one read/write lock, while startup, shutdown and renaming take its write side. The inner
 * BrowseExecutor walks the tree for browse requests and parks itself in a cache when a result
 * limit cuts a browse short.
 */
package com.garvozo.historian.gateway.types.core;

import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.Annotation;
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
import com.garvozo.historian.gateway.types.core.tables.types.QuestDbTimeUnit;
import com.garvozo.historian.gateway.types.core.util.QueryProcessor;
import com.garvozo.historian.gateway.types.core.util.QueryUtils;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.historian.HistorianBrowseTraits;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;

import io.questdb.cairo.CairoEngine;
import io.questdb.cairo.TableToken;
import io.questdb.cairo.TableWriter;
import io.questdb.cairo.TableWriterAPI;
import io.questdb.cairo.sql.BindVariableService;
import io.questdb.cairo.sql.Record;
import io.questdb.cairo.sql.RecordCursor;
import io.questdb.cairo.sql.RecordCursorFactory;
import io.questdb.griffin.SqlCompiler;
import io.questdb.griffin.SqlException;
import io.questdb.griffin.SqlExecutionContext;
import io.questdb.std.str.Utf8Sequence;
import io.questdb.std.str.Utf8String;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.Nullable;

import static com.garvozo.historian.gateway.types.core.tables.types.QuestDbTable.ANNOTATIONS;
import static com.garvozo.historian.gateway.types.core.tables.types.QuestDbTable.DATAPOINTS;
import static com.garvozo.historian.gateway.types.core.tables.types.QuestDbTable.DEFINITIONS;
import static com.garvozo.historian.gateway.types.core.tables.types.QuestDbTable.METADATA;
import static com.garvozo.ignition.common.FormatUtil.formatDurationSince;
import static java.util.concurrent.TimeUnit.MICROSECONDS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Builds its query and storage engines in the constructor, but getQueryEngine and getStorageEngine
 * hand them out only after two things have happened: the base class's started flag is set, and
 * onStartup has obtained the engine.
 */
public class CoreHistorian extends AbstractHistorian<CoreHistorianSettings> {

    /**
     * One tag-aware Gson shared by all instances. appendMetadataRow serializes PropertySet values
     * to JSON with it, and createHistoricalNode and doQueryMetadata parse that same JSON back, so
     * both directions must keep using this instance.
     */
    private static final Gson METADATA_GSON = TagGson.create();
    /**
     * Only the data-point and annotation tables have partitions pruned or archived. Definitions
     * and metadata are never touched by maintenance, so node history and the cache loaded at
     * startup stay complete.
     */
    private static final List<QuestDbTable> MAINTENANCE_TABLES = List.of(DATAPOINTS, ANNOTATIONS);
    /**
     * Delay in milliseconds before verifyTablesAndLoadCache retries after a failure; 60,000 ms is
     * the 60 seconds named in its error message.
     */
    private static final int VERIFY_RETRY_MS = 60_000;

    private final CoreHistorianSettings settings;
    /**
     * Becomes true only after every table configuration has been created or verified. Until then
     * getTableName throws, getStatus reports ERRORED, both engines report themselves unavailable
     * and scheduled maintenance returns early.
     */
    private boolean tablesVerified = false;

    /**
     * Guards nodeTree. Browsing and findNode take the read side, and the storage engine takes the
     * write side around the cache updates it runs after committing definition rows.
     */
    private final ReentrantReadWriteLock nodeTreeLock = new ReentrantReadWriteLock();
    /**
     * Path tree holding, for each normalized source path, the node version most recently put
     * there, plus implicit parent entries whose retirement follows their children.
     */
    private final NodeTree nodeTree = new NodeTree();
    /**
     * All known versions of each node ID, each list kept sorted by created time.
     * lookupMatchingNode falls back to it when the tree's node is not active at a point's
     * timestamp. Each NodeList carries its own lock, so this map is not covered by nodeTreeLock.
     */
    private final Map<UUID, NodeList> nodeIdCache = new ConcurrentHashMap<>();

    /**
     * Null until onStartup. Every engine method relies on it being set, and a non-null value makes
     * a second onStartup fail.
     */
    private CairoEngine cairoEngine;

    private final QueryEngine queryEngine;
    private final StorageEngine storageEngine;
    /**
     * Actual table name per table type. verifyTable writes it and handleNameChange rewrites it; it
     * is always read through getTableName.
     */
    private final Map<QuestDbTable, String> tableNames = new EnumMap<>(QuestDbTable.class);
    /**
     * The main functional locks for the historian. These locks are used to protect the historian from concurrent access
     * to operations and configuration changes.
     */
    private final ReentrantReadWriteLock operationsAndConfigLock = new ReentrantReadWriteLock();
    /**
     * Should be used whenever Normal read operations are performed. This includes queries and tag writes.
     */
    private final Lock normalOperationsLock = operationsAndConfigLock.readLock();
    /**
     * Should be used whenever configuration changes are performed. This includes startup, shutdown and name changes.
     */
    private final Lock configurationChangeLock = operationsAndConfigLock.writeLock();
    /**
     * Stays null when the maintenance strategy is NONE; shutdownMaintenanceScheduler and
     * archivePartitions check for that.
     */
    @Nullable
    private ScheduledExecutorService maintenanceScheduler;

    /**
     * Both engines are created here, before startup, and the StorageEngine constructor already
     * registers a system-properties listener with the gateway.
     */
    public CoreHistorian(GatewayContext context, String name, CoreHistorianSettings settings) {
        super(context, name);
        this.settings = settings;
        queryEngine = new QueryEngine();
        storageEngine = new StorageEngine();
    }

    @Override
    public void onStartup() throws Exception {
        // The write lock waits for any query, write or maintenance step holding the read lock, and
        // blocks new ones until setup is done.
        configurationChangeLock.lock();
        try {
            if (cairoEngine != null) {
                throw new IllegalStateException("Historian has already been started.");
            }
            // A failed table verification does not throw out of this method.
            // verifyTablesAndLoadCache schedules its own retry, so startup returns and the status
            // stays ERRORED until a retry succeeds.
            cairoEngine = QuestDBServer.getInstance().getCoreEngine();
            //Verify all necessary tables exist. If not, attempt to create them
            verifyTablesAndLoadCache();
            // Start maintenance task if enabled
            setupMaintenanceScheduler();
        } finally {
            configurationChangeLock.unlock();
        }
    }

    @Override
    public void onShutdown() {
        // While the write lock is held, the scheduler stops before the storage engine, so no
        // maintenance run starts during the engine's shutdown. prepareForShutdown takes the same
        // write lock again, which a ReentrantReadWriteLock allows on this thread.
        configurationChangeLock.lock();
        try {
            shutdownMaintenanceScheduler();
            storageEngine.prepareForShutdown();
        } finally {
            configurationChangeLock.unlock();
        }
    }

    @Override
    public ProfileStatus getStatus() {
        // RUNNING needs all three conditions: the inherited started flag, an engine and verified
        // tables. Anything else, including a pending verification retry, reads as ERRORED.
        return started && cairoEngine != null && tablesVerified ? ProfileStatus.RUNNING : ProfileStatus.ERRORED;
    }

    @Override
    public String getName() {
        // The read lock keeps this from returning while handleNameChange, which holds the write
        // lock, is partway through renaming.
        normalOperationsLock.lock();
        try {
            return super.getName();
        } finally {
            normalOperationsLock.unlock();
        }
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
        // Renames every table under the write lock so no query or write sees a half-renamed set.
        // getTableName throws IllegalStateException when tables are unverified; that exception is
        // not caught below and leaves after the lock is released.
        configurationChangeLock.lock();
        try {
            if (cairoEngine == null) {
                logger.debug("Skipping name change - engine is null.");
                return false;
            }

            try (var executionContext = QueryUtils.createExecutionContext(cairoEngine, false)) {
                // Rename all tables
                for (QuestDbTable table : QuestDbTable.values()) {
                    // For each table, the current name is read and the new one is derived from the
                    // new historian name and the table type's base name; a quoted RENAME TABLE
                    // statement then applies it.
                    String oldTableName = getTableName(table);
                    String newTableName = QuestDbTableUtils.getSanitizedTableName(newName, table.getTableName());
                    String renameQuery = String.format("RENAME TABLE '%s' TO '%s'", oldTableName, newTableName);

                    cairoEngine.execute(renameQuery, executionContext);
                    // The map is updated right after each table's rename. If a later rename throws
                    // SqlException, the map still matches the tables already renamed,
                    // historianName keeps the old value, and false is returned.
                    tableNames.put(table, newTableName);
                }

                // Only update the historian name if all table renames succeeded
                historianName = newName;
                return true;
            } catch (SqlException e) {
                logger.errorf("Error renaming tables: %s", e.getMessage());
                return false;
            }
        } finally {
            configurationChangeLock.unlock();
        }
    }

    /**
     * Paths are normalized with transformPath before the lookup, so they take the same form the
     * storage engine stores. The result is empty when the tree has no node there.
     */
    private Optional<CoreHistoricalNode> findNode(QualifiedPath source) {
        QualifiedPath normalizedQualifiedPath = transformPath(source);

        nodeTreeLock.readLock().lock();

        try {
            return Optional.ofNullable(nodeTree.get(normalizedQualifiedPath));
        } finally {
            nodeTreeLock.readLock().unlock();
        }
    }

    /**
     * Puts the node at its source in the tree and propagates its retirement or reactivation to
     * implicit ancestors. It then adds the node to the version list for its node ID, where an
     * exact duplicate is ignored. The storage engine runs this under the nodeTreeLock write lock.
     */
    private void updateNodeCaches(CoreHistoricalNode node) {
        nodeTree.put(node.source(), node);
        nodeTree.updateParentRetirementState(node);
        nodeIdCache.computeIfAbsent(node.nodeId(), k -> new NodeList()).add(node);
        logger.tracef("Cache has been updated with new node: %s", node);
    }

    /**
     * Idempotent: once tables are verified it returns at once. On any failure it schedules itself
     * through the gateway execution manager after VERIFY_RETRY_MS and returns, repeating until a
     * pass succeeds. Only then is the node cache loaded; a failure there is logged by
     * loadLatestCache and not retried.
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
        loadLatestCache();
    }

    /**
     * Table layouts come from the historian name, the partition interval and the deduplication
     * setting. All tables are checked with one execution context, and the first SqlException stops
     * the loop.
     */
    private void verifyTables() throws SqlException {
        List<QuestDbTableConfiguration> tableConfigurations = QuestDbTableUtils.getTableConfigurations(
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

    /**
     * Runs the generated create statement, then reads the table's deduplication flag back. When
     * the flag differs from the configuration and an alter statement is available, that statement
     * brings the table in line. The name is recorded only after these steps succeed.
     */
    private void verifyTable(QuestDbTableConfiguration tableConfiguration, SqlExecutionContext executionContext)
        throws SqlException {
        cairoEngine.execute(tableConfiguration.generateCreateTableQuery(), executionContext);
        boolean isDedupEnabled = getTableDedupValue(tableConfiguration.tableName(), executionContext);

        //Attempt to alter table with dedup enabled if layout differs
        if (isDedupEnabled != tableConfiguration.dedupEnabled()) {
            Optional<String> alterQuery = tableConfiguration.generateDedupAlterQuery();
            if (alterQuery.isPresent()) {
                cairoEngine.execute(alterQuery.get(), executionContext);
            }
        }
        tableNames.put(tableConfiguration.tableType(), tableConfiguration.tableName());
        logger.debugf("Created/verified table '%s'.", tableConfiguration.tableName());
    }

    /**
     * Reads one row from QuestDB's tables() function filtered by name. If no row comes back, the
     * table is missing and IllegalStateException is thrown; verifyTablesAndLoadCache treats that
     * as a failed verification and retries.
     */
    private boolean getTableDedupValue(String tableName, SqlExecutionContext executionContext) throws SqlException {
        try (var compiler = cairoEngine.getSqlCompiler()) {
            String query = "tables() WHERE table_name = '%s'".formatted(tableName);

            var cursorFactory = compiler.compile(query, executionContext)
                .getRecordCursorFactory();

            // Listing the existing cursorFactory variable in the resource list makes it close
            // together with the cursor, in reverse order.
            try (cursorFactory; RecordCursor cursor = cursorFactory.getCursor(executionContext)) {
                if (cursor.hasNext()) {
                    Record record = cursor.getRecord();
                    return record.getBool(8); // Column index 8 holds the dedup value
                } else {
                    throw new IllegalStateException("Table does not exist: " + tableName);
                }
            }
        }
    }

    /**
     * Retrieves a table name from the stored table names by its {@link QuestDbTable}. The table
     * names are derived from historian naming configurations and are initialized when tables are verified.
     *
     * @return the configured table name for the specified table type
     * @throws IllegalStateException if tables have not yet been verified or no name is configured for the table type
     */
    public String getTableName(QuestDbTable tableType) {
        // The verified check comes first, so names already recorded by a verification pass that
        // later failed are not handed out.
        if (!tablesVerified) {
            throw new IllegalStateException("Tables not yet verified");
        }
        return Optional.ofNullable(tableNames.get(tableType))
            .orElseThrow(() -> new IllegalStateException("Table name not configured for type: " + tableType));
    }

    /**
     * Fills both caches from one query that joins each node's latest definition with its metadata.
     * Any failure is logged, and whatever rows were already processed stay in the caches.
     */
    private void loadLatestCache() {
        String definitionsTableName = getTableName(DEFINITIONS);
        String metadataTableName = getTableName(METADATA);

        try (var compiler = cairoEngine.getSqlCompiler()) {
            String query = NodeDefinitions.browseLatestWithMetadata(definitionsTableName, metadataTableName);

            try (
                SqlExecutionContext executionContext = QueryUtils.createExecutionContext(cairoEngine, true);
                var cursorFactory = compiler.compile(query, executionContext).getRecordCursorFactory();
                var cursor = cursorFactory.getCursor(executionContext);
            ) {
                // QuestDB cursors reuse one Record object, so it is fetched once and each hasNext
                // call refreshes its contents for the next row.
                Record cursorRecord = cursor.getRecord();
                while (cursor.hasNext()) {
                    CoreHistoricalNode historicalNode = createHistoricalNode(cursorRecord);
                    updateNodeCaches(historicalNode);
                }
            }
        } catch (Exception e) {
            logger.error("Error loading latest cache.", e);
        }
    }

    /**
     * Lists the partitions of the named table via table_partitions(). On any error the failure is
     * logged and the partitions gathered so far are returned, possibly none.
     */
    public List<PartitionInfo> getPartitions(String tableName) {
        List<PartitionInfo> partitions = new ArrayList<>();

        try (SqlCompiler compiler = cairoEngine.getSqlCompiler()) {
            String query = "table_partitions('" + tableName + "')";
            try (
                var executionContext = QueryUtils.createExecutionContext(cairoEngine, false);
                var cursorFactory = compiler.compile(query, executionContext).getRecordCursorFactory();
                var cursor = cursorFactory.getCursor(executionContext);
            ) {
                Record cursorRecord = cursor.getRecord();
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
     * Maps a table_partitions() row by column position. A null timestamp, which QuestDB reports as
     * Long.MIN_VALUE, becomes EPOCH for the minimum and Instant.MAX for the maximum.
     */
    PartitionInfo getPartitionFromRecord(String tableName, Record rec) {
        int partitionIndex = rec.getInt(0);
        String partitionName = Objects.requireNonNullElse(rec.getStrA(2), "").toString();
        Instant minTimestamp = rec.getTimestamp(3) == Long.MIN_VALUE ?
            Instant.EPOCH : convertFromMicros(rec.getTimestamp(3));
        Instant maxTimestamp = rec.getTimestamp(4) == Long.MIN_VALUE ?
            Instant.MAX : convertFromMicros(rec.getTimestamp(4));
        long rowCount = rec.getLong(5);
        // Two integer divisions by 1024 truncate: 3,000,000 gives 2929 and then 2, so any value
        // under 1,048,576 reports 0.
        long diskSize = rec.getLong(6) / 1024 / 1024;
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

    private CoreHistoricalNode createHistoricalNode(Record row) {
        return createHistoricalNode(row, true);
    }

    /**
     * Reads columns strictly in order, with i tracking the position: 0 is the node ID, 1 the
     * source, 2 the data type, 3 the created time and 4 the retired time. A negative type byte
     * means no data type, matching the -1 that appendDefinitionRow writes. With includeMetadata
     * the metadata JSON is read at column 6 and its timestamp at 7; column 5 is passed over.
     */
    private CoreHistoricalNode createHistoricalNode(Record row, boolean includeMetadata) {
        int i = 0;
        UUID nodeId = UUID.fromString(row.getSymA(i++).toString());

        Utf8Sequence utf8Value = row.getVarcharA(i++);
        QualifiedPath path = utf8Value == null ? null : QualifiedPath.parseSafe(utf8Value.toString());

        int dataTypeInt = row.getByte(i++);
        DataType datatype = dataTypeInt < 0 ? null : DataType.fromIntValue(dataTypeInt);

        // The i++ in the condition advances before the branch runs, so the branch re-reads the
        // same column with i - 1. A null created time becomes EPOCH, while a null retired time
        // stays null, which leaves the node active.
        Instant createdTime = row.getTimestamp(i++) == Long.MIN_VALUE ?
            Instant.EPOCH : convertFromMicros(row.getTimestamp(i - 1));
        Instant retiredTime = row.getTimestamp(i++) == Long.MIN_VALUE ?
            null : convertFromMicros(row.getTimestamp(i - 1));

        MetadataPoint metadataPoint = null;
        if (includeMetadata) {
            i++;
            utf8Value = row.getVarcharA(i);
            // Metadata is not required, only created if the metadata is present.
            if (utf8Value != null) {
                PropertySet metaProperties = METADATA_GSON.fromJson(utf8Value.toString(), PropertySet.class);
                i++;
                // The metadata timestamp falls back to EPOCH when null, as the created time does.
                Instant metaTimestamp = row.getTimestamp(i) == Long.MIN_VALUE ?
                    Instant.EPOCH : convertFromMicros(row.getTimestamp(i));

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

    /**
     * Lets a running maintenance task finish for up to 10 seconds. Under the default policy of a
     * scheduled executor, shutdown() cancels the periodic task but still lets an already scheduled
     * one-shot archive step run; if the wait runs out, shutdownNow interrupts whatever remains. An
     * interrupt during the wait also forces shutdownNow and restores the thread's interrupt flag.
     */
    private void shutdownMaintenanceScheduler() {
        if (maintenanceScheduler == null) {
            logger.debug("Skipping maintenance scheduler shutdown - not initialized.");
            return;
        }

        logger.debug("Shutting down maintenance scheduler.");
        maintenanceScheduler.shutdown();
        try {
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

    /**
     * A single-thread executor runs both the periodic maintenance and the delayed archive steps,
     * so they never overlap. Runs follow the local wall clock: hourly on the hour for HOUR
     * partitions, and daily at midnight for every coarser interval. The age test in the SQL
     * decides which partitions qualify. Example: at 14:37:20 with HOUR, the first run waits until
     * 15:00, which is 1,360,000 ms.
     */
    private void setupMaintenanceScheduler() {
        CoreHistorianSettings.MaintenanceSettings maintenanceSettings = settings.getMaintenanceSettings();
        CoreHistorianSettings.MaintenanceSettings.Strategy maintenanceStrategy = maintenanceSettings.getStrategy();

        if (maintenanceStrategy == CoreHistorianSettings.MaintenanceSettings.Strategy.NONE) {
            logger.debug("Data maintenance disabled - no strategy configured");
            return;
        }

        maintenanceScheduler = Executors.newSingleThreadScheduledExecutor(
            TPC.newThreadFactory(historianName.toLowerCase() + "-maintenance", "historian")
        );

        // Calculate initial delay based on partition interval
        QuestDbTimeUnit partitionUnit = settings.getPartitionInterval();
        LocalDateTime now = LocalDateTime.now();

        // Both switch expressions list every QuestDbTimeUnit constant without a default, so adding
        // a constant stops them from compiling until it is handled.
        long initialDelay = switch (partitionUnit) {
            case HOUR -> {
                LocalDateTime nextHour = now.plusHours(1).truncatedTo(ChronoUnit.HOURS);
                yield Duration.between(now, nextHour).toMillis();
            }
            case DAY, WEEK, MONTH, YEAR -> {
                LocalDateTime nextDay = now.toLocalDate().plusDays(1).atStartOfDay();
                yield Duration.between(now, nextDay).toMillis();
            }
        };

        long intervalMillis = switch (partitionUnit) {
            case HOUR -> Duration.ofHours(1).toMillis();
            case DAY, WEEK, MONTH, YEAR -> Duration.ofDays(1).toMillis();
        };

        // scheduleAtFixedRate suppresses all later runs once a run throws. The partition query,
        // prune and archive steps below log their own failures rather than throwing.
        maintenanceScheduler.scheduleAtFixedRate(
            this::performMaintenance,
            initialDelay,
            intervalMillis,
            TimeUnit.MILLISECONDS
        );

        logger.debugf("Scheduled %s maintenance task with maintenance age: %d %s(s)",
            maintenanceStrategy,
            maintenanceSettings.getMaintenanceAge(),
            maintenanceSettings.getMaintenanceAgeUnits().name());
    }

    /**
     * Skips the whole run until tables are verified, because getTableName would otherwise throw;
     * after that, each maintained table is handled in turn.
     */
    private void performMaintenance() {
        if (!tablesVerified) {
            logger.debug("Tables not verified. Skipping maintenance.");
            return;
        }

        MAINTENANCE_TABLES.forEach(this::performMaintenance);
    }

    /**
     * Looks up eligible partitions first, so nothing is pruned or detached when the query finds
     * none or fails. The strategy is read from the settings on each run.
     */
    private void performMaintenance(QuestDbTable table) {
        List<PartitionInfo> partitionsToMaintain = getPartitionsToMaintain(table);

        if (partitionsToMaintain.isEmpty()) {
            logger.debug("No partitions eligible for maintenance.");
            return;
        }

        CoreHistorianSettings.MaintenanceSettings maintenanceSettings = settings.getMaintenanceSettings();

        switch (maintenanceSettings.getStrategy()) {
            case PRUNE -> prunePartitions(table, partitionsToMaintain);
            case ARCHIVE -> archivePartitions(table, partitionsToMaintain);
            case NONE -> logger.debug("No maintenance strategy configured");
            default -> throw new IllegalArgumentException("Unsupported maintenance strategy");
        }
    }

    /**
     * Builds one table_partitions() query per table. A partition qualifies when it is inactive,
     * attached, entirely in the past, and at least the configured age old by its maximum
     * timestamp. %c formats the getPeriod() value as a single character; for an age of 30 the last
     * condition reads datediff('<period>', maxTimestamp, now()) >= 30, where <period> is that
     * character.
     */
    private List<PartitionInfo> getPartitionsToMaintain(QuestDbTable table) {
        List<PartitionInfo> partitions = new ArrayList<>();

        try (SqlCompiler compiler = cairoEngine.getSqlCompiler()) {
            String queryString = (
                "table_partitions('%s') " +
                    "WHERE NOT active " + // Not the last partition
                    "AND attached " +      // Currently attached
                    "AND maxTimestamp <= now() " +  // Ensure partition is closed
                    "AND datediff('%c', maxTimestamp, now()) >= %d" // Use maintenance age
            ).formatted(
                getTableName(table),
                settings.getMaintenanceSettings().getMaintenanceAgeUnits().getPeriod(),
                settings.getMaintenanceSettings().getMaintenanceAge()
            );

            try (
                var executionContext = QueryUtils.createExecutionContext(cairoEngine, false);
                var cursorFactory = compiler.compile(queryString, executionContext).getRecordCursorFactory();
                var cursor = cursorFactory.getCursor(executionContext)
            ) {
                Record cursorRecord = cursor.getRecord();
                while (cursor.hasNext()) {
                    PartitionInfo partition = getPartitionFromRecord(getTableName(table), cursorRecord);
                    logger.debugf("Found partition for maintenance: %s (minTimestamp=%s, maxTimestamp=%s, numRows=%d)",
                        partition.name(),
                        partition.minTimestamp().toString(),
                        partition.maxTimestamp().toString(),
                        partition.numRows());
                    partitions.add(partition);
                }
            }
        } catch (Exception e) {
            logger.error("Error getting partition info for maintenance.", e);
        }

        return partitions;
    }

    /**
     * Drops all eligible partitions with one statement built for this table. The read lock keeps
     * renames and shutdown out while it runs, but queries and writes continue. A SqlException is
     * logged, and nothing is retried until the next scheduled run.
     */
    private void prunePartitions(QuestDbTable table, List<PartitionInfo> partitions) {
        logger.debugf("Pruning %d partitions", partitions.size());
        normalOperationsLock.lock();
        try (
            var sqlContext = QueryUtils.createExecutionContext(cairoEngine, false)
        ) {
            cairoEngine.execute(
                NodeDataPoints.prunePartitionsQuery(getTableName(table), partitions),
                sqlContext
            );
            logger.debugf("Successfully pruned %d partitions", partitions.size());
        } catch (SqlException e) {
            logger.error("Error pruning partitions", e);
        } finally {
            normalOperationsLock.unlock();
        }
    }

    /**
     * Archiving has two phases. Partitions are detached now while the read lock is held, and 10
     * seconds later the file work runs on the maintenance thread without any historian lock. A
     * failed detach returns before anything is scheduled.
     */
    private void archivePartitions(QuestDbTable table, List<PartitionInfo> partitions) {
        if (partitions.isEmpty()) {
            logger.debug("No partitions to archive");
            return;
        }

        logger.debugf("Archiving %d partitions", partitions.size());

        // Detach partitions from QuestDB's active storage
        try {
            detachPartitions(table, partitions);
        } catch (Exception e) {
            logger.errorf("Failed to detach partitions", e);
            return;
        }

        if (maintenanceScheduler == null) {
            throw new IllegalStateException("Maintenance scheduler is null");
        }

        // Schedule the archive process 10 seconds later
        maintenanceScheduler.schedule(() -> archivePartitions(partitions), 10, TimeUnit.SECONDS);
    }

    /**
     * Works only on the files QuestDB left for the detached partitions, and createDirectories
     * succeeds when the directory already exists. Partitions are archived one at a time and the
     * loop stops at the first failure: earlier ones are already zipped and deleted, while later
     * ones stay detached on disk.
     */
    private void archivePartitions(List<PartitionInfo> partitions) {
        // Create archive directory if it doesn't exist
        Path archiveDirectoryPath = Path.of(settings.getMaintenanceSettings().getDirectory());
        try {
            Files.createDirectories(archiveDirectoryPath);
        } catch (IOException e) {
            logger.errorf("Failed to create archive directory: %s", archiveDirectoryPath, e);
            return;
        }

        // Create zip archives for each detached partition
        try {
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
        normalOperationsLock.lock();
        try (
            var sqlContext = QueryUtils.createExecutionContext(cairoEngine, false)
        ) {
            cairoEngine.execute(
                NodeDataPoints.detachPartitionsQuery(getTableName(table), partitions),
                sqlContext
            );
            logger.debugf("Detached %d partitions", partitions.size());
        } finally {
            normalOperationsLock.unlock();
        }
    }

    /**
     * The zip is written and checked before the partition directory is deleted, so a failed zip or
     * an empty archive leaves the detached files in place. The archive is named
     * <table>_<partition>.zip, for example t_p.zip, and the default options of
     * Files.newOutputStream replace an existing file of that name.
     */
    private void archivePartition(PartitionInfo partition, Path archiveDir) throws IOException {
        Path partitionDir = getPartitionDirectory(partition);
        Path archiveFile = archiveDir.resolve("%s_%s.zip".formatted(partition.table(), partition.name()));

        // Create zip archive
        zipDirectory(partitionDir, archiveFile);

        // Verify archive
        verifyArchive(archiveFile);

        // Delete detached partition
        deleteDirectory(partitionDir);

        logger.tracef("Archived partition %s to %s", partition.name(), archiveFile);
    }

    /**
     * Only non-directory paths become entries, named relative to the source directory, so empty
     * subdirectories are not recorded. An IOException inside the lambda is rethrown as
     * UncheckedIOException, which leaves this method unchecked; archivePartitions catches it as an
     * Exception.
     */
    private void zipDirectory(Path sourceDir, Path zipFile) throws IOException {
        try (
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(zipFile)));
            Stream<Path> files = Files.walk(sourceDir)
        ) {
            files.filter(path -> !Files.isDirectory(path))
                .forEach(path -> {
                    ZipEntry entry = new ZipEntry(sourceDir.relativize(path).toString());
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
     * Succeeds when the file opens as a zip and holds at least one entry, so a partition directory
     * with no files stops before deletion.
     */
    private void verifyArchive(Path zipFile) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            if (zip.stream().findAny().isEmpty()) {
                throw new IOException("Archive is empty: " + zipFile);
            }
        }
    }

    /**
     * A missing directory is a no-op. Reverse ordering puts every path before its parent: d, d/a,
     * d/a/f becomes d/a/f, d/a, d. Files are therefore deleted before the directories that contain
     * them, and the first failed delete aborts the walk.
     */
    private void deleteDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        try (Stream<Path> files = Files.walk(directory)) {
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
     * Finds a detached partition on disk under the db directory of the QuestDB root. The name gets
     * a .detached suffix unless it already has one, so p becomes p.detached. The table directory
     * is the first entry whose name starts with the table name and a tilde; if several match, the
     * first one the directory stream yields is used. toRealPath fails when the partition directory
     * does not exist, so archiving stops before zipping.
     */
    private Path getPartitionDirectory(PartitionInfo partition) throws IOException {
        String detachedSuffix = partition.name().endsWith(".detached") ? "" : ".detached";
        String partitionName = partition.name() + detachedSuffix;
        String tableName = partition.table();
        String tablePrefix = tableName + "~";

        Path databaseDir = QuestDBServer.getRootDirectory().resolve("db");

        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(databaseDir)) {
            return StreamSupport.stream(directoryStream.spliterator(), false)
                .filter(path -> path.getFileName().toString().startsWith(tablePrefix))
                .filter(Files::isDirectory)
                .findFirst()
                .map(dir -> dir.resolve(partitionName))
                .orElseThrow(() -> new IOException("Could not find table directory: " + tableName))
                .toRealPath();
        }
    }

    /**
     * Keeps millisecond precision only: an Instant at 1.5000009 s becomes 1500 ms and then
     * 1,500,000 µs, dropping the sub-millisecond part. toEpochMilli throws ArithmeticException for
     * instants beyond the long millisecond range, such as Instant.MAX.
     */
    private static long convertToMicros(Instant instant) {
        return MICROSECONDS.convert(instant.toEpochMilli(), MILLISECONDS);
    }

    /**
     * Truncates toward zero when dropping microseconds: 1,500,999 µs gives 1500 ms, and -1500 µs
     * gives -1 ms.
     */
    private static Instant convertFromMicros(long micros) {
        return Instant.ofEpochMilli(MILLISECONDS.convert(micros, MICROSECONDS));
    }

    /**
     * Inner-class to handle caching of nodes for a single node ID. This is a list of node definitions, sorted by
     * creation timestamp.
     */
    private static class NodeList {
        /**
         * Kept sorted by the node's natural ordering, which the binarySearch in every lookup
         * depends on. Only addNodeInternal inserts, and always at the sorted position.
         */
        private final List<CoreHistoricalNode> nodes = new ArrayList<>();
        private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        /**
         * Returns false when an equal node is already present, so re-adding the same version
         * leaves a single copy.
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
         * Returns a copy of all node versions currently tracked.
         *
         * @return A List containing all node instances, sorted by creation timestamp. Never null.
         */
        public List<CoreHistoricalNode> getAllNodeVersions() {
            lock.readLock().lock(); // Acquire the lock using the read lock
            try {
                // Return a defensive copy to prevent external modification and ensure thread safety
                // if the consumer iterates over the returned list outside the lock.
                return List.copyOf(nodes);
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * Finds a single node instance for this history ID with the exact given {@code createdTimestamp}.
         *
         * @param createdTimestamp The exact timestamp when a specific node version was recorded. Must not be {@code null}.
         * @return An {@link Optional} containing the HistoricalNode with the given {@code createdTimestamp},
         *     or {@link Optional#empty()} if no such node exists.
         */
        public Optional<CoreHistoricalNode> findNodeByCreatedTimestamp(Instant createdTimestamp) {
            // Create a search key for the binary search. Its timestamps don't need to match a real node's.
            // It's used because binarySearch requires a key of the same type as the list elements (CoreHistoricalNode).
            CoreHistoricalNode searchKey = CoreHistoricalNode.createTimestampNode(createdTimestamp);
            lock.readLock().lock();
            try {

                // When several versions share the timestamp, binarySearch may land on any one of
                // them.
                int index = Collections.binarySearch(nodes, searchKey);

                // If index >= 0, an exact match on the created timestamp was found.
                return index >= 0 ? Optional.of(nodes.get(index)) : Optional.empty();
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * Finds the HistoricalNode for this history ID that was active at or covers the given {@code timestamp}.
         * Only the node immediately at or preceding the calculated insertion point is checked.
         *
         * @param timestamp The target timestamp. Must not be {@code null}.
         * @return An {@link Optional} containing the covering HistoricalNode if one is found, or {@link Optional#empty()}
         *     otherwise.
         */
        public Optional<CoreHistoricalNode> findActiveNodeAt(Instant timestamp) {
            // Create a search key. Its purpose here is to define the point in the time-sorted list
            // from which to look for a covering node.
            CoreHistoricalNode searchKey = CoreHistoricalNode.createTimestampNode(timestamp);
            lock.readLock().lock();

            try {
                if (nodes.isEmpty()) {
                    return Optional.empty();
                }

                // Example: versions created at 10, 20 and 30, timestamp 25. binarySearch returns
                // -3, the insertion point is 2, and the candidate is the version created at 20.
                // That version is returned only if it is still active at 25. Timestamp 5 gives
                // insertion point 0 and candidate -1, so no version can cover it.
                int index    = Collections.binarySearch(nodes, searchKey);
                int candidateIndex;

                if (index >= 0) {
                    // Exact match on created timestamp. This node is a candidate.
                    candidateIndex = index;
                } else {
                    // Key not found. Collections.binarySearch returns (-(insertion point) - 1).
                    // So, insertion point = -(index) - 1.
                    int insertionPoint = -(index + 1);
                    candidateIndex = insertionPoint - 1; // The node immediately before the insertion point.
                }

                // If candidateIndex is negative, it means all nodes in the list start after the 'timestamp',
                // so no node could possibly cover it.
                if (candidateIndex < 0) {
                    return Optional.empty();
                }

                // Check the direct candidate node.
                CoreHistoricalNode candidateNode = nodes.get(candidateIndex);

                // Only this one candidate is tested. With versions created at 10 (retired at 40)
                // and 20 (retired at 22), timestamp 25 tests only the version from 20 and returns
                // empty.
                if (candidateNode.isActiveAt(timestamp)) {
                    return Optional.of(candidateNode);
                }

                return Optional.empty();
            } finally {
                lock.readLock().unlock();
            }
        }

        /**
         * If the most recent HistoricalNode for this history ID is currently active, return it.
         *
         * @return An Optional containing the HistoricalNode, if the most recent instance is active, or
         *     {@link Optional#empty()}.
         */
        public Optional<CoreHistoricalNode> findCurrentActiveNode() {
            lock.readLock().lock();
            try {
                if (nodes.isEmpty()) {
                    return Optional.empty();
                }
                // The last element has the latest created time, so only the newest version is
                // checked, through isCurrentlyActive.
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
         * Removes a specific HistoricalNode instance from this list of node definitions. This method requires full
         * object equality
         *
         * @param node The exact node instance to remove.
         * @return {@code true} if the node existed and was removed; {@code false} otherwise.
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
         * Used by lookupMatchingNode. It repeats the search in findActiveNodeAt without the
         * empty-list check, which is not needed here: binarySearch on an empty list returns -1,
         * giving insertion point 0 and candidate -1.
         */
        private Optional<CoreHistoricalNode> findNodeCoveringTimestamp(Instant timestamp) {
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
         * The caller holds the write lock. A node with a new timestamp goes straight to its
         * insertion point. When versions share the timestamp, the equal run is widened both ways
         * and searched for an equal node; if there is none, the new node goes after the run.
         * Example: [10, 20a, 20b, 30] plus 20c becomes [10, 20a, 20b, 20c, 30], which keeps equal
         * timestamps in arrival order.
         */
        private boolean addNodeInternal(CoreHistoricalNode nodeToAdd) {
            int index = Collections.binarySearch(nodes, nodeToAdd);
            if (index >= 0) { // Node with the exact same created timestamp exists
                // Scan for a node with the same created timestamp and equivalent historicalNode
                Instant createdTs = nodeToAdd.createdTime();

                // Scan backwards for the first element with the same createdTimestamp
                int start = index;
                while (start > 0 && nodes.get(start - 1).createdTime().equals(createdTs)) {
                    start--;
                }

                // Scan forwards for the last element with the same createdTimestamp
                int end = index + 1;
                while (end < nodes.size() && nodes.get(end).createdTime().equals(createdTs)) {
                    end++;
                }

                // Check for an exact duplicate in the identified range
                for (int i = start; i < end; i++) {
                    if (nodes.get(i).equals(nodeToAdd)) {
                        return false; // Exact duplicate found
                    }
                }

                // If no exact duplicate, its correct sorted position is after the last element
                // that has this same created timestamp.
                nodes.add(end, nodeToAdd);
            } else { // Node with this created timestamp doesn't exist.
                // Insertion point for this nodeToAdd (which has a unique created timestamp).
                int insertionPoint = -(index + 1);
                nodes.add(insertionPoint, nodeToAdd);
            }
            return true;
        }
    }

    /**
     * The base path tree is given createImplicitNode as the factory for entries it creates itself.
     * The walks below treat implicit entries differently from stored definitions when deciding
     * retirement.
     */
    private static class NodeTree extends HistoricalNodeTree<CoreHistoricalNode> {
        private NodeTree() {
            super(CoreHistoricalNode::createImplicitNode);
        }

        /**
         * Unretired nodes are ignored here. For a retired node, the tree entry at its path gets
         * the retired version, and each ancestor is then checked in turn. The walk stops at the
         * root or where the tree has no entry.
         */
        private void recursiveRetireWithParent(CoreHistoricalNode node) {
            QualifiedPath path = node.source();
            if (node.retiredTime().isEmpty()) {
                return;
            }

            PathTree.TreeNode treeNode = super.findNode(path, false);
            if (treeNode == null) {
                return;
            }

            treeNode.setLeafValue(node);

            QualifiedPath parentPath = path.getParentPath();
            if (parentPath.getPathLength() == 0) {
                return;
            }
            recursiveRetireWithParent(parentPath);
        }

        /**
         * An ancestor is retired only once none of its children is unretired, and the walk
         * continues upward only while the next parent's children are all retired. Example:
         * retiring a/b/c while a/b/d is active stops at a/b; if d is also retired, a/b is retired
         * and a is checked next.
         */
        private void recursiveRetireWithParent(QualifiedPath path) {
            PathTree.TreeNode treeNode = super.findNode(path, false);
            if (treeNode == null) {
                return;
            }
            if (areAnyNodesUnretired(treeNode.getChildrenValues())) {
                return;
            }

            retireHistoricalNode(treeNode);

            QualifiedPath parentPath = path.getParentPath();
            if (parentPath.getPathLength() == 0) {
                return;
            }
            PathTree.TreeNode parentNode = super.findNode(parentPath, false);
            if (parentNode != null && areAllNodesRetired(parentNode.getChildrenValues())) {
                recursiveRetireWithParent(parentPath);
            }
        }

        /**
         * Top-level entries, which have no parent, are never changed. Otherwise an implicit entry
         * or an unretired one is replaced with a retired copy, while a stored definition that
         * already carries a retired time keeps it.
         */
        private void retireHistoricalNode(PathTree.TreeNode treeNode) {
            PathTree.TreeNode parentTreeNode = treeNode == null ? null : treeNode.getParent();
            if (parentTreeNode == null) {
                return;
            }

            CoreHistoricalNode leafValue = (CoreHistoricalNode) treeNode.getLeafValue();
            if (leafValue.isImplicit() || leafValue.retiredTime().isEmpty()) {
                leafValue = CoreHistoricalNode.newBuilder(leafValue).retire().build();
                treeNode.setLeafValue(leafValue);
            }
        }

        /**
         * The node itself decides the direction: a retired time walks retirement upward, and no
         * retired time walks reactivation upward.
         */
        private void updateParentRetirementState(CoreHistoricalNode node) {
            node.retiredTime().ifPresentOrElse(
                rt -> recursiveRetireWithParent(node),
                () -> recursiveUnretireWithParent(node.source())
            );
        }

        /**
         * Visits each ancestor up to the root and revives only implicit entries that are retired
         * and now have an unretired child; stored retired definitions are left as they are. The
         * walk stops early where an entry is missing.
         */
        private void recursiveUnretireWithParent(QualifiedPath path) {
            PathTree.TreeNode treeNode = super.findNode(path, false);
            if (treeNode == null) {
                return;
            }

            QualifiedPath parentPath = path.getParentPath();
            if (parentPath.getPathLength() == 0) {
                return;
            }
            PathTree.TreeNode parentNode = super.findNode(parentPath, false);
            if (parentNode == null) {
                return;
            }

            CoreHistoricalNode leafValue = (CoreHistoricalNode) parentNode.getLeafValue();
            if (isRetiredImplicit(leafValue) && areAnyNodesUnretired(parentNode.getChildrenValues())) {
                leafValue = CoreHistoricalNode.newBuilder(leafValue).unretire().build();
                parentNode.setLeafValue(leafValue);
            }

            recursiveUnretireWithParent(parentPath);
        }

        private static boolean isRetiredImplicit(CoreHistoricalNode node) {
            return node.isImplicit() && node.retiredTime().isPresent();
        }

        private static boolean areAllNodesRetired(Collection<CoreHistoricalNode> nodes) {
            return nodes.stream().allMatch(n -> n.retiredTime().isPresent());
        }

        private static boolean areAnyNodesUnretired(Collection<CoreHistoricalNode> nodes) {
            return nodes.stream().anyMatch(node -> node.retiredTime().isEmpty());
        }
    }

    /**
     * Serves queries from the caches and the QuestDB tables. Every method that touches the tables
     * takes the read side of normalOperationsLock, so renames and shutdown wait for it.
     */
    private class QueryEngine extends AbstractQueryEngine {

        public QueryEngine() {
            super(CoreHistorian.this.context, CoreHistorian.this.historianName,
                CoreHistorian.this.logger.createSubLogger(QueryEngine.class), CoreHistorian.this.getPathAdapter());
        }

        /**
         * A continuation ID from an earlier truncated browse resumes that executor with this
         * request's filter and publisher. An unknown or expired ID yields null, and a fresh browse
         * starts at root. The browse runs under the read lock, and the executor takes nodeTreeLock
         * itself when it reads the tree.
         */
        @Override
        protected void doBrowse(QualifiedPath root, BrowseFilter filter, BrowsePublisher results) {
            logger.debugf("Browsing historian. {Root: %s, Filter: %s}", root, filter);
            String continuationPoint = filter.getContinuationPoint();
            var browseExecutor = continuationPoint == null ? null :
                BrowseExecutor.resumeFromContinuation(continuationPoint, filter, results);

            if (browseExecutor == null) { // Either we don't have a continuation or it has expired
                browseExecutor = new BrowseExecutor(root, filter, results, logger);
            }

            normalOperationsLock.lock();
            try {
                browseExecutor.execute();
            } finally {
                normalOperationsLock.unlock();
            }
        }

        @Override
        protected Optional<Integer> doQueryRaw(RawQueryOptions options, RawPointProcessor processor) {
            return performDataPointQuery(options, processor);
        }

        @Override
        protected Optional<Integer> doQueryAggregated(
            AggregatedQueryOptions options,
            AggregatedPointProcessor processor
        ) {
            return performDataPointQuery(options, processor);
        }

        /**
         * Resolves query keys to nodes first, and returns empty without running any SQL when none
         * resolve. Each node ID maps to one reversed source path, with the first key winning on
         * duplicates. Annotations are then delivered to every key whose reversed path equals the
         * annotation's source, so the count counts deliveries: two keys on one path and three
         * annotations give 6.
         */
        @Override
        protected Optional<Integer> doQueryAnnotations(
            AnnotationQueryOptions options,
            AnnotationPointProcessor processor
        ) {
            Map<AnnotationQueryKey, ? extends HistoricalNode> queryKeys = mapKeysToNodes(
                options, processor, AnnotationQueryKey::identifier);

            if (queryKeys.isEmpty()) {
                return Optional.empty();
            }

            // reversePath turns a key identifier into the form used as the annotation's source, so
            // the path lookups below compare like with like.
            Function<AnnotationQueryKey, QualifiedPath> adaptedKeyMapper =
                key -> reversePath(key.identifier());
            Map<UUID, String> nodeIdToSourceMap = queryKeys.entrySet().stream()
                .collect(Collectors.toMap(
                    entry -> entry.getValue().nodeId(),
                    entry -> adaptedKeyMapper.apply(entry.getKey()).toString(),
                    (v1, v2) -> v1
                ));

            List<UUID> nodeIds = queryKeys.values().stream()
                .map(HistoricalNode::nodeId)
                .toList();

            ArrayListMultimap<QualifiedPath, AnnotationQueryKey> pathToKeys = ArrayListMultimap.create();
            options.getQueryKeys().forEach(queryKey -> pathToKeys.put(adaptedKeyMapper.apply(queryKey), queryKey));

            normalOperationsLock.lock();
            try {
                // The SQL selects by node ID. The type filter is applied afterwards, row by row in
                // Java, and rows it rejects are not counted.
                String queryString = NodeAnnotations.createQuery(
                    getTableName(ANNOTATIONS),
                    nodeIds,
                    options
                );
                TypeFilter typeFilter = options.getTypeFilter();

                final var start = System.currentTimeMillis();
                int count = 0;

                try (
                    var compiler = cairoEngine.getSqlCompiler();
                    var executionContext = QueryUtils.createExecutionContext(cairoEngine, true);
                    var cursorFactory = compiler.compile(queryString, executionContext).getRecordCursorFactory();
                    var cursor = cursorFactory.getCursor(executionContext);
                ) {
                    var cursorRecord = cursor.getRecord();
                    while (cursor.hasNext()) {
                        AnnotationPoint annotation = createAnnotationPoint(cursorRecord, nodeIdToSourceMap);

                        if (typeFilter != null && !typeFilter.isAllowed(annotation.value().type())) {
                            continue;
                        }
                        for (var key : pathToKeys.get(annotation.source())) {
                            processor.onPointAvailable(key, annotation);
                            count++;
                        }
                    }
                } catch (Exception e) {
                    // On failure the processor gets onError but not onComplete, and the caller
                    // receives an empty result.
                    logger.error("Error querying annotations.", e);
                    processor.onError(e);
                    return Optional.empty();
                }
                processor.onComplete();
                logger.debugf(
                    "Annotation query loaded %d datapoints in %s",
                    count, formatDurationSince(start)
                );
                return Optional.of(count);
            } finally {
                normalOperationsLock.unlock();
            }
        }

        /**
         * Metadata rows carry only node IDs. Each ID is mapped back to the node's stored source
         * and then to the identifier the caller used, so the emitted point carries the caller's
         * path and finds its keys in pathToKeys. Duplicates keep the first mapping.
         */
        @Override
        protected Optional<Integer> doQueryMetadata(MetadataQueryOptions options, MetadataPointProcessor processor) {
            Map<MetadataQueryKey, ? extends HistoricalNode> queryKeys = mapKeysToNodes(
                options, processor, MetadataQueryKey::identifier);

            if (queryKeys.isEmpty()) {
                return Optional.empty();
            }

            Map<QualifiedPath, QualifiedPath> sourceToNormalizedPath = queryKeys.entrySet().stream()
                .collect(Collectors.toMap(
                    entry -> entry.getValue().source(),
                    entry -> entry.getKey().identifier(),
                    (v1, v2) -> v1
                ));
            Map<UUID, QualifiedPath> nodeIdToSource = queryKeys.values().stream()
                .collect(Collectors.toMap(
                    HistoricalNode::nodeId,
                    HistoricalNode::source,
                    (v1, v2) -> v1
                ));

            ArrayListMultimap<QualifiedPath, MetadataQueryKey> pathToKeys = ArrayListMultimap.create();
            options.getQueryKeys().forEach(queryKey -> pathToKeys.put(queryKey.identifier(), queryKey));

            normalOperationsLock.lock();
            try {
                String queryString = NodeMetadata.createMetadataQuery(
                    getTableName(METADATA),
                    nodeIdToSource.keySet(),
                    options
                );

                long start = System.currentTimeMillis();
                int count = 0;

                try (
                    var compiler = cairoEngine.getSqlCompiler();
                    var executionContext = QueryUtils.createExecutionContext(cairoEngine, true);
                    var cursorFactory = compiler.compile(queryString, executionContext).getRecordCursorFactory();
                    var cursor = cursorFactory.getCursor(executionContext);
                ) {
                    var cursorRecord = cursor.getRecord();
                    while (cursor.hasNext()) {
                        int i = 0;
                        UUID nodeId = UUID.fromString(cursorRecord.getSymA(i++).toString());
                        QualifiedPath path = nodeIdToSource.get(nodeId);
                        // A source without a key identifier stays as stored, and its point then
                        // reaches only keys whose identifier equals that source.
                        path = sourceToNormalizedPath.getOrDefault(path, path);

                        var utf8Value = cursorRecord.getVarcharA(i++);
                        // A null JSON value yields PropertySet.EMPTY here, whereas
                        // createHistoricalNode leaves the metadata out. A null timestamp becomes
                        // EPOCH, and microseconds are divided by 1,000, so 1,500,999 gives 1500
                        // ms.
                        PropertySet metaProperties = utf8Value == null ? PropertySet.EMPTY :
                            METADATA_GSON.fromJson(utf8Value.toString(), PropertySet.class);
                        Instant timestamp = cursorRecord.getTimestamp(i++) == Long.MIN_VALUE ?
                            Instant.EPOCH : Instant.ofEpochMilli(cursorRecord.getTimestamp(i - 1) / 1_000L);

                        MetadataPoint metadataPoint = MetadataPoint.builder()
                            .timestamp(timestamp)
                            .values(metaProperties)
                            .source(path)
                            .build();

                        for (MetadataQueryKey key : pathToKeys.get(path)) {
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
                logger.debugf(
                    "Metadata query loaded %d datapoints in %s",
                    count, formatDurationSince(start)
                );
                return Optional.of(count);
            } finally {
                normalOperationsLock.unlock();
            }
        }

        @Override
        protected Optional<CoreHistoricalNode> lookupNode(QualifiedPath source) {
            return findNode(source);
        }

        @Override
        protected boolean isEngineUnavailable() {
            return ProfileStatus.ERRORED.equals(getStatus());
        }

        /**
         * The query text is generated for exactly sources.size() value placeholders plus two for
         * the range, so the shared helper must bind them in that order.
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
                getTableName(DEFINITIONS),
                sources.size(),
                timeRange != null
            );

            return queryForHistoricalNodes(query, sources, timeRange);
        }

        /**
         * Works like the by-source lookup but is keyed by node ID; the storage engine calls it
         * through queryForPriorNode to find earlier versions of a node.
         */
        protected Map<QualifiedPath, CoreHistoricalNode> queryForHistoricalNodesById(
            Set<UUID> nodeIds,
            @Nullable TimeRange timeRange
        ) {
            if (nodeIds.isEmpty()) {
                return Collections.emptyMap();
            }

            String query = NodeDefinitions.queryLatestNodeById(
                getTableName(DEFINITIONS),
                nodeIds.size(),
                timeRange != null
            );

            return queryForHistoricalNodes(query, nodeIds, timeRange);
        }

        /**
         * Binds every lookup value lower-cased from index 0, then the range end and then the
         * start. With two sources and a range, indexes 0 and 1 hold the sources, 2 the end and 3
         * the start. appendDefinitionRow stores sources lower-cased, so lower-casing both sides
         * makes lookups case-insensitive. Rows become nodes without metadata, keyed by source, and
         * a later row replaces an earlier one with the same source. Any failure is logged and
         * reads as an empty map, the same as no match.
         */
        private Map<QualifiedPath, CoreHistoricalNode> queryForHistoricalNodes(
            String query,
            Set<?> lookupValues,
            @Nullable TimeRange timeRange
        ) {
            normalOperationsLock.lock();
            try {
                try (SqlExecutionContext sqlContext = QueryUtils.createExecutionContext(cairoEngine, true)) {
                    BindVariableService bindVariableService = sqlContext.getBindVariableService();
                    try (RecordCursorFactory cursoryFactory = cairoEngine.select(query, sqlContext)) {
                        bindVariableService.clear();

                        int idx = 0;
                        for (var lookupValue : lookupValues) {
                            bindVariableService.setStr(idx++, lookupValue.toString().toLowerCase());
                        }

                        if (timeRange != null) {
                            // Range bounds are bound as microseconds, milliseconds times 1,000,
                            // matching the units of the table's timestamps.
                            bindVariableService.setTimestamp(idx++, timeRange.endTime().toEpochMilli() * 1_000L);
                            bindVariableService.setTimestamp(idx,   timeRange.startTime().toEpochMilli() * 1_000L);
                        }

                        try (RecordCursor cursor = cursoryFactory.getCursor(sqlContext)) {
                            Map<QualifiedPath, CoreHistoricalNode> queriedNodes = new HashMap<>();

                            while (cursor.hasNext()) {
                                Record cursorRecord = cursor.getRecord();
                                CoreHistoricalNode node = createHistoricalNode(cursorRecord, false);
                                queriedNodes.put(node.source(), node);
                            }
                            return queriedNodes;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error querying historical nodes.", e);
            } finally {
                normalOperationsLock.unlock();
            }
            return Collections.emptyMap();
        }

        /**
         * Resolves keys to nodes, and QueryUtils.mapColumns chooses the columns and node IDs to
         * read. The method then builds raw or aggregated SQL and hands each row to QueryProcessor
         * with a context that maps columns back to keys. The returned count is rows read, not
         * points delivered. An unsupported options type throws from createDataPointQuery before
         * the inner try, so it reaches the caller and not processor.onError.
         */
        private <K extends DataPointQueryKey, P extends DataPoint<?>> Optional<Integer> performDataPointQuery(
            DataPointQueryOptions<K> options,
            DataPointProcessor<P, K> processor
        ) {
            boolean isAggregated = options instanceof AggregatedQueryOptions;
            Map<K, CoreHistoricalNode> nodeMap = mapKeysToNodes(options, processor, DataPointQueryKey::source);
            if (nodeMap.isEmpty()) {
                return Optional.empty();
            }

            normalOperationsLock.lock();
            try {
                var mappingResult = QueryUtils.mapColumns(nodeMap, processor, isAggregated);
                String queryString = createDataPointQuery(options, mappingResult);
                logger.debugf(
                    "Running %s query. Options: %s", isAggregated ? "aggregated" : "raw", options
                );

                var context = QueryProcessor.ProcessingContext.from(nodeMap, mappingResult.columnIndexMap());

                long start = System.currentTimeMillis();
                int count = 0;

                try (
                    var compiler = cairoEngine.getSqlCompiler();
                    var executionContext = QueryUtils.createExecutionContext(cairoEngine, true);
                    var cursorFactory = compiler.compile(queryString, executionContext).getRecordCursorFactory();
                    var cursor = cursorFactory.getCursor(executionContext);
                ) {
                    var cursorRecord = cursor.getRecord();
                    while (cursor.hasNext()) {
                        QueryProcessor.processRecord(cursorRecord, context, processor, logger);
                        count++;
                    }
                } catch (Exception e) {
                    logger.errorf("Error executing historian query.", e);
                    processor.onError(e);
                    return Optional.empty();
                }

                processor.onComplete();
                logger.debugf(
                    "Query loaded %d datapoints in %s",
                    count, formatDurationSince(start)
                );
                return Optional.of(count);
            } finally {
                normalOperationsLock.unlock();
            }
        }

        /**
         * Aggregated queries take the column list with fill parameters from the mapping result,
         * while raw queries take a plain comma-joined list of the same mapping's columns.
         */
        private <K extends DataPointQueryKey> String createDataPointQuery(
            DataPointQueryOptions<K> options,
            QueryUtils.ColumnMapping.Result<K> mappingResult
        ) {
            String columns = String.join(", ", mappingResult.columnsToQuery());
            Set<UUID> nodeIds = mappingResult.nodeIdsToQuery();
            String tableName = getTableName(DATAPOINTS);

            if (options instanceof AggregatedQueryOptions ago) {
                return NodeDataPoints.createAggregatedQuery(
                    mappingResult.columnsToQueryWithFillParams(), nodeIds, ago, tableName);
            } else if (options instanceof RawQueryOptions ro) {
                return NodeDataPoints.createRawQuery(columns, nodeIds, ro, tableName);
            } else {
                throw new IllegalArgumentException("Unsupported query options type: " + options.getClass());
            }
        }

        /**
         * Reads columns in order: 0 is the annotation ID, 1 the node ID, 2 the type, 3 the start,
         * 4 the end and 5 the notes. Both halves of the ID come from column 0 because i++ runs
         * only on the second read, and the low half holds the least significant bits, matching
         * appendAnnotationRow. Times are divided from microseconds to milliseconds, a null end
         * stays null, and null notes become an empty string.
         */
        private AnnotationPoint createAnnotationPoint(Record row, Map<UUID, String> nodeIdToSource) {
            int i = 0;

            long leastSigBits = row.getLong128Lo(i);
            long mostSigBits = row.getLong128Hi(i++);
            UUID annotationId = new UUID(mostSigBits, leastSigBits);

            UUID nodeId = UUID.fromString(row.getSymA(i++).toString());

            String annotationType = row.getSymA(i++).toString();
            Instant startAt = Instant.ofEpochMilli(row.getTimestamp(i++) / 1_000L);
            Instant endAt = row.getTimestamp(i++) == Long.MIN_VALUE ?
                null : Instant.ofEpochMilli(row.getTimestamp(i - 1) / 1_000L);

            var utf8Value = row.getVarcharA(i);
            String annotationData = utf8Value == null ? "" : utf8Value.toString();

            QualifiedPath historicalPath = QualifiedPath.parseSafe(nodeIdToSource.get(nodeId));
            var builder = AnnotationPoint.builder()
                .source(historicalPath)
                .annotationType(annotationType)
                .identifier(annotationId.toString())
                .startTime(startAt)
                .endTime(endAt)
                .notes(annotationData);

            return builder.build();
        }

        @Override
        public Collection<QuestAggregateFunction> getNativeAggregates() {
            return QuestAggregateFunction.getQuestAggregates();
        }
    }

    /**
     * Writes the batches handed over by the inherited storage pipeline. Each write path matches
     * points to node definitions, appends data and definition rows through memoized table writers,
     * and commits them in a finally block. Only then does it apply the queued cache changes under
     * the nodeTreeLock write lock.
     */
    private class StorageEngine extends AbstractStorageEngine {
        /**
         * Holds definitions appended in the last 10 seconds, keyed by lower-cased source. The tree
         * is updated only after a batch commits, so a second point for the same new source within
         * one batch finds the definition here and does not create another.
         */
        private final Cache<String, CoreHistoricalNode> tempDefinitionCache =
            CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.SECONDS).build();
        /**
         * Compares the names ignoring case and passes the new name lower-cased, matching how
         * currentSystemName is stored.
         */
        private final SystemPropertiesListener systemPropertiesListener = new SystemPropertiesListener() {
            @Override
            public void onSystemPropertiesChanged(SystemPropertiesManager.PropertyMap gatewayProps) {
                String newSystemName = gatewayProps.get(GatewaySystemProperties.SystemName);
                if (!currentSystemName.equalsIgnoreCase(newSystemName)) {
                    onSystemNameUpdate(newSystemName.toLowerCase());
                }
            }
        };
        /**
         * Written by the properties listener and read again on later notifications; volatile makes
         * each write visible to whichever thread delivers the next one.
         */
        private volatile String currentSystemName;
        /**
         * Batches go through a debounce strategy keyed by the historian name, with at most
         * 1,000,000 items per batch. The listener registered here stays registered until
         * prepareForShutdown.
         */
        private StorageEngine() {
            super(
                CoreHistorian.this.context,
                CoreHistorian.this.historianName,
                CoreHistorian.this.logger.createSubLogger(StorageEngine.class),
                CoreHistorian.this.getPathAdapter(),
                DebounceStorageStrategy.create(
                    DebounceBatchConfig.builder()
                        .maxBatchSize(1_000_000)
                        .key(CoreHistorian.this.historianName)
                        .build()
                )
            );
            this.currentSystemName = CoreHistorian.this.context.getSystemPropertiesManager().getSystemName().toLowerCase();
            CoreHistorian.this.context.getSystemPropertiesManager().addSystemPropsListener(systemPropertiesListener);
        }
        /**
         * Removes the listener first, so no system rename can start a source change, then shuts
         * down the processor under the configuration write lock. onShutdown already holds that
         * lock, and the same thread may re-enter it.
         */
        private void prepareForShutdown() {
            CoreHistorian.this.context.getSystemPropertiesManager().removeSystemPropsListener(systemPropertiesListener);

            logger.debug("Preparing storage engine for shutdown...");
            configurationChangeLock.lock(); // Grab a config lock
            try {
                super.shutdownProcessor();
            } finally {
                configurationChangeLock.unlock();
            }
        }

        /**
         * For each point, the method matches or creates a node definition, appends a data row, and
         * remembers any definition change for after the commit. A point whose data type cannot be
         * resolved is reported as failed, with no row. Any exception returns an exception result
         * for the whole batch, but the finally block still commits the rows appended before it.
         */
        @Override
        protected StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> atomicPoints) {
            if (atomicPoints.isEmpty()) {
                return StorageResult.success();
            }

            normalOperationsLock.lock();
            try {
                List<AtomicPoint<?>> successPoints = new ArrayList<>();
                List<AtomicPoint<?>> failedPoints = new ArrayList<>();
                List<Runnable> pendingDefinitionCommits = new ArrayList<>();

                // We can't know if we need writers until right before we write data, so
                // these suppliers are lazily instantiated and cleaned up on success/failure
                Supplier<TableWriterAPI> definitionWriterSupplier = Suppliers.memoize(
                    () -> getTableWriter(getTableName(DEFINITIONS), "insert_node")
                );
                // Records whether the data writer was opened, so that a writer opened for points
                // that all failed can still be closed without a commit.
                AtomicBoolean dataWriterOpened = new AtomicBoolean();
                Supplier<TableWriterAPI> dataWriterSupplier = Suppliers.memoize(() -> {
                    TableWriterAPI writer = getTableWriter(getTableName(DATAPOINTS), "insert_data");
                    dataWriterOpened.set(true);
                    return writer;
                });

                try {
                    for (AtomicPoint<?> atomicPoint : atomicPoints) {
                        logger.tracef("Storing atomic point: %s", atomicPoint);

                        // Grab historical node for this data point
                        NodeValidationResult validation = validatePointType(atomicPoint, definitionWriterSupplier);

                        // Insert data point row
                        if (appendDataPointRow(atomicPoint, validation.node, dataWriterSupplier)) {
                            successPoints.add(atomicPoint);
                        } else {
                            failedPoints.add(atomicPoint);
                        }

                        // A commit action exists only when validatePointType appended a definition
                        // row, so the definition writer is open whenever this list is non-empty.
                        if (validation.commitAction.isPresent()) {
                            pendingDefinitionCommits.add(validation::performCommit);
                        }
                    }

                    // The finally block runs before this result is returned, so the commits below
                    // always happen first.
                    return StorageResult.of(successPoints, failedPoints);
                } catch (Exception e) {
                    logger.error("Error storing atomic points.", e);
                    return StorageResult.exception(e, atomicPoints);
                } finally {
                    // If we have any successes create the writers and commit
                    if (!successPoints.isEmpty()) {
                        // Data rows are committed before definitions. A commit failure is logged
                        // inside commitAndCloseWriter, and the result already built still lists
                        // those points as successes.
                        commitAndCloseWriter(dataWriterSupplier.get());
                    } else if (dataWriterOpened.get()) {
                        closeWriter(dataWriterSupplier.get());
                    }
                    // Definitions are committed and the cache actions run while the tree's write
                    // lock is held, so browsing and findNode never see a partly applied batch.
                    if (!pendingDefinitionCommits.isEmpty()) {
                        // We've modified the definitions, so lock /this/ and commit
                        nodeTreeLock.writeLock().lock();
                        try {
                            commitAndCloseWriter(definitionWriterSupplier.get());

                            pendingDefinitionCommits.forEach(Runnable::run);
                        } catch (Exception e) {
                            logger.error("Error updating node cache", e);
                        } finally {
                            nodeTreeLock.writeLock().unlock();
                        }
                    }
                }
            } finally {
                normalOperationsLock.unlock();
            }
        }

        /**
         * try-with-resources closes the writer even when commit throws, and any error is logged
         * and not rethrown.
         */
        private void commitAndCloseWriter(TableWriterAPI writer) {
            try (writer) {
                logger.debugf("Committing and closing writer: %s", writer.getTableToken().getTableName());
                writer.commit();
            } catch (Exception e) {
                logger.error("Error closing writer.", e);
            }
        }

        private void closeWriter(TableWriterAPI writer) {
            try (writer) {
                logger.debugf("Closing writer: %s", writer.getTableToken().getTableName());
            } catch (Exception e) {
                logger.error("Error closing writer.", e);
            }
        }

        /**
         * The node's data type takes precedence, and only a node without one falls back to the
         * type of the point's value class. Exactly one typed column gets the value, and the others
         * get QuestDB null markers: Long.MIN_VALUE, NaN or null.
         */
        private boolean appendDataPointRow(
            DataPoint<?> dataPoint,
            CoreHistoricalNode node,
            Supplier<TableWriterAPI> dataWriter
        ) {
            DataType dataType = node.dataType().orElseGet(() ->
                dataPoint.valueClass().map(DataType::getTypeForClass).orElse(null)
            );
            if (dataType == null) {
                logger.errorf("Data type not found for node '%s'. Unable to store.", node.source());
                return false;
            }

            // The row's timestamp is the point time in microseconds, so 1,234 ms becomes 1,234,000
            // µs.
            long pointTimeMicros = convertToMicros(dataPoint.timestamp());
            TableWriter.Row row = dataWriter.get().newRow(pointTimeMicros);

            UUID nodeId = node.nodeId();
            // Position 0 is the dictionary encoded nodeId
            row.putSym(0, nodeId.toString());

            // Position 1 is the timestamp

            // Positions 2-5 are the typed value columns
            QuestDataColumnType questType = QuestDataColumnType.getColumnFromDataTypeClass(dataType.getTypeClass());
            switch (questType) {
                case LONG -> {
                    row.putLong(2, TypeUtilities.toLong(dataPoint.value()));
                    row.putDouble(3, Double.NaN);
                    row.putVarchar(4, null);
                    row.putTimestamp(5, Long.MIN_VALUE);
                }
                case DOUBLE -> {
                    row.putLong(2, Long.MIN_VALUE);
                    row.putDouble(3, TypeUtilities.toDouble(dataPoint.value()));
                    row.putVarchar(4, null);
                    row.putTimestamp(5, Long.MIN_VALUE);
                }
                case TIMESTAMP -> {
                    // Date values are stored as microseconds: the milliseconds from getTime()
                    // times 1,000.
                    long valueTime = TypeUtilities.toDate(dataPoint.value()).getTime() * 1_000L;
                    row.putLong(2, Long.MIN_VALUE);
                    row.putDouble(3, Double.NaN);
                    row.putVarchar(4, null);
                    row.putTimestamp(5, valueTime);
                }
                // Store anything else as a string
                default -> {
                    // Every type that maps to none of LONG, DOUBLE or TIMESTAMP is stored in its
                    // string form, and a null string leaves the varchar column null.
                    String stringValue = TypeUtilities.toString(dataPoint.value());
                    row.putLong(2, Long.MIN_VALUE);
                    row.putDouble(3, Double.NaN);
                    row.putVarchar(4, stringValue == null ? null : new Utf8String(stringValue));
                    row.putTimestamp(5, Long.MIN_VALUE);
                }
            }

            // Position 6 is the quality int
            row.putInt(6, dataPoint.quality().getUserCode());
            // Position 7 is the quality byte
            row.putByte(7, (byte)(dataPoint.quality().getLevel().bits()));
            // Position 8 is the "observed" bool
            row.putBool(8, dataPoint.quality().isObserved());

            // Position 9 is the ingestion timestamp
            row.putTimestamp(9, dataPoint.snapshotTimestamp().orElseGet(Instant::now).toEpochMilli() * 1_000L);

            // append() only adds the row to the writer; queries see nothing until the batch's
            // commit in doStoreAtomic.
            row.append();
            logger.tracef(
                "Appended data point row for node '%s'. {Timestamp: %s, Value: %s, Quality: %s}",
                node.source(),
                dataPoint.timestamp(),
                dataPoint.value(),
                dataPoint.quality()
            );
            return true;
        }

        /**
         * shouldCreate tells the caller to append a definition row for the node, even when one was
         * found. none() means no node exists and one must be created.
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
         * Carries the node a point should be written under, plus the cache update to run after the
         * definition rows commit; complete() means nothing changed.
         */
        private record NodeValidationResult(
            CoreHistoricalNode node,
            Optional<Consumer<CoreHistoricalNode>> commitAction
        ) {
            static NodeValidationResult complete(CoreHistoricalNode node) {
                return new NodeValidationResult(node, Optional.empty());
            }
            static NodeValidationResult commit(
                CoreHistoricalNode node,
                Consumer<CoreHistoricalNode> commitAction
            ) {
                return new NodeValidationResult(node, Optional.of(commitAction));
            }

            void performCommit() {
                commitAction.ifPresent(action -> action.accept(node));
            }
        }

        /**
         * Picks a base: the metadata point's own values, otherwise the node's existing metadata,
         * otherwise empty. The point's timestamp and normalized source then override those of the
         * base. A data point also adds a DataType property derived from its value class, which
         * createNewNode reads to set the node's data type.
         */
        private MetadataPoint createNewMetadata(
            TemporalPoint<?, ?> point,
            @Nullable MetadataPoint existing
        ) {
            MetadataPoint.Builder metadataBuilder;
            if (point instanceof MetadataPoint mp) {
                metadataBuilder = MetadataPoint.builder(mp);
            } else if (existing == null) {
                metadataBuilder = MetadataPoint.builder();
            } else {
                metadataBuilder = MetadataPoint.builder(existing);
            }

            metadataBuilder.timestamp(point.timestamp())
                .source(transformPath(point.source()));

            if (point instanceof DataPoint<?> dataPoint) {
                dataPoint.valueClass()
                    .map(DataType::getTypeForClass)
                    .ifPresent(dt -> metadataBuilder.addValue(PropertyValue.of(WellKnownTagProps.DataType, dt)));
            }

            return metadataBuilder.build();
        }

        /**
         * Every annotation that gets a row counts as a success, so failedPoints stays empty unless
         * an exception ends the batch. Definitions are committed and cached before the annotations
         * are committed. The cache actions have no catch of their own here, so an exception from
         * them propagates.
         */
        @Override
        protected StorageResult<AnnotationPoint> doStoreAnnotations(List<AnnotationPoint> annotationPoints) {
            if (annotationPoints.isEmpty()) {
                return StorageResult.success();
            }

            normalOperationsLock.lock();
            try {
                List<AnnotationPoint> successPoints = new ArrayList<>();
                List<AnnotationPoint> failedPoints = new ArrayList<>();
                List<Runnable> pendingDefinitionCommits = new ArrayList<>();

                // We can't know if we need writers until right before we write data, so
                // these suppliers are lazily instantiated and cleaned up on success/failure
                Supplier<TableWriterAPI> definitionWriterSupplier = Suppliers.memoize(
                    () -> getTableWriter(getTableName(DEFINITIONS), "insert_node")
                );
                Supplier<TableWriterAPI> dataWriterSupplier = Suppliers.memoize(
                    () -> getTableWriter(getTableName(ANNOTATIONS), "insert_annotation")
                );

                try {
                    for (AnnotationPoint annotationPoint : annotationPoints) {
                        logger.tracef("Storing annotation: %s", annotationPoint);

                        NodeValidationResult result = validatePointType(annotationPoint, definitionWriterSupplier);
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
                    if (!pendingDefinitionCommits.isEmpty()) {
                        nodeTreeLock.writeLock().lock();
                        try {
                            commitAndCloseWriter(definitionWriterSupplier.get());
                            pendingDefinitionCommits.forEach(Runnable::run);
                        } finally {
                            nodeTreeLock.writeLock().unlock();
                        }
                    }
                    // successPoints is filled only after a row is appended, so the annotation
                    // writer is already open whenever this commit runs.
                    if (!successPoints.isEmpty()) {
                        commitAndCloseWriter(dataWriterSupplier.get());
                    }
                }
                return StorageResult.of(successPoints, failedPoints);
            } finally {
                normalOperationsLock.unlock();
            }
        }

        /**
         * No column 3 is written; the start time reaches the row only as the timestamp passed to
         * newRow. The ID is split into its low and high 64 bits for the 128-bit column, an absent
         * end becomes Long.MIN_VALUE, and column 6 starts as false for every new annotation.
         */
        private void appendAnnotationRow(
            AnnotationPoint annotation,
            CoreHistoricalNode node,
            Supplier<TableWriterAPI> annotationWriter
        ) {
            long annotationTimeMicros = convertToMicros(annotation.startTime());
            TableWriter.Row row = annotationWriter.get().newRow(annotationTimeMicros);

            UUID annotationId = annotation.identifier();
            row.putLong128(0, annotationId.getLeastSignificantBits(), annotationId.getMostSignificantBits());

            UUID nodeId = node.nodeId();
            row.putSym(1, nodeId.toString());

            row.putSym(2, annotation.value().type());

            Long endAt = annotation.endTime().map(CoreHistorian::convertToMicros).orElse(Long.MIN_VALUE);
            row.putTimestamp(4, endAt);

            String annotationData = annotation.value().notes();
            row.putVarchar(5, annotationData == null ? null : new Utf8String(annotationData));

            row.putBool(6, false);

            row.append();
        }

        /**
         * Points are processed in their natural order, not in arrival order. A point either
         * creates a node definition, when no node matches or one must be made, or is compared with
         * the node's current metadata and skipped as failed when it adds nothing. Each stored
         * point gets a metadata row. Pending cache updates are keyed by node ID, so when two
         * points target one node, only the later point's node reaches the caches.
         */
        @Override
        protected StorageResult<MetadataPoint> doStoreMetadata(List<MetadataPoint> metadataPoints) {
            if (metadataPoints.isEmpty()) {
                return StorageResult.success();
            }

            normalOperationsLock.lock();
            try {
                List<MetadataPoint> successPoints = new ArrayList<>();
                List<MetadataPoint> failedPoints = new ArrayList<>();
                Map<UUID, Runnable> pendingCommits = new HashMap<>();

                Supplier<TableWriterAPI> definitionWriter = Suppliers.memoize(
                    () -> getTableWriter(getTableName(DEFINITIONS), "insert_node")
                );
                Supplier<TableWriterAPI> metadataWriter = Suppliers.memoize(
                    () -> getTableWriter(getTableName(METADATA), "insert_metadata")
                );
                AtomicBoolean commitDefinitionWriter = new AtomicBoolean();

                try {
                    metadataPoints.stream().sorted().forEach(point -> {
                        logger.tracef("Processing metadata point: %s", point);

                        NodeLookupResult lookupResult = lookupMatchingNode(point);
                        CoreHistoricalNode historicalNode;
                        if (lookupResult.shouldCreate() || lookupResult.node().isEmpty()) { // Create a new HistoricalNode
                            historicalNode = createNewNode(point, lookupResult.node().orElse(null));
                            appendDefinitionRow(historicalNode, definitionWriter.get());
                            commitDefinitionWriter.set(true);
                        }
                        else {
                            // Check if provided metadata differs from matched node metadata
                            historicalNode = lookupResult.node().get();
                            Optional<MetadataPoint> currentMeta = historicalNode.metadata();
                            // && binds tighter than ||, so the point is stored when there is no
                            // metadata yet, or when the values differ and the current metadata is
                            // not newer. With current metadata at 100, a differing point at 110 is
                            // stored, a differing point at 90 is not, and an equal point never is.
                            boolean storeMeta = currentMeta.isEmpty() || !(currentMeta.get().value().equals(point.value()))
                                && !currentMeta.get().timestamp().isAfter(point.timestamp());
                            if (!storeMeta) {
                                // No need to perform any DB updates/inserts
                                logger.debugf(
                                    "Metadata point already exists for node %s", historicalNode.source());
                                // A skipped point counts as failed and adds no rows.
                                failedPoints.add(point);
                                return;
                            }

                            historicalNode = CoreHistoricalNode.newBuilder(historicalNode).metadata(point).build();
                        }

                        appendMetadataRow(point, historicalNode.nodeId(), metadataWriter.get());
                        var updatedNode = historicalNode; // Lambda requires an effectively final variable
                        pendingCommits.put(updatedNode.nodeId(), () -> updateNodeCaches(updatedNode));
                        successPoints.add(point);
                    });
                } catch (Exception e) {
                    logger.error("Error storing metadata points", e);
                    return StorageResult.exception(e, metadataPoints);
                } finally {
                    try {
                        // Nothing is committed when no point succeeded. Otherwise metadata is
                        // committed before definitions, and the cache updates run under the tree's
                        // write lock; errors here are only logged.
                        if (!successPoints.isEmpty()) {
                            commitAndCloseWriter(metadataWriter.get());

                            if (commitDefinitionWriter.get()) {
                                commitAndCloseWriter(definitionWriter.get());
                            }

                            nodeTreeLock.writeLock().lock();
                            try {
                                pendingCommits.values().forEach(Runnable::run);
                            } finally {
                                nodeTreeLock.writeLock().unlock();
                            }
                        }
                    } catch (Exception e) {
                        logger.error("Error closing writer or updating cache", e);
                    }
                }
                return StorageResult.of(successPoints, failedPoints);
            } finally {
                normalOperationsLock.unlock();
            }
        }

        /**
         * Each change retires the node matched at its source as of the change time. A retirement
         * stops there. A rename appends a new version with the same node ID under the new
         * normalized source, created at the change time and with its metadata's source rewritten.
         * The tree and ID caches change only after the definitions commit. A change whose source
         * matches no node is reported as failed.
         */
        @Override
        protected StorageResult<SourceChangePoint> applySourceChanges(List<SourceChangePoint> sourceChangePoints) {
            if (sourceChangePoints.isEmpty()) {
                return StorageResult.success();
            }

            normalOperationsLock.lock();
            try {
                List<SourceChangePoint> successPoints = new ArrayList<>();
                List<SourceChangePoint> failedPoints = new ArrayList<>();
                List<Runnable> pendingDefinitionCommits = new ArrayList<>();

                Supplier<TableWriterAPI> definitionWriterSupplier = Suppliers.memoize(
                    () -> getTableWriter(getTableName(DEFINITIONS), "source_changes")
                );

                try {
                    for (SourceChangePoint changePoint : sourceChangePoints) {
                        NodeLookupResult nodeResult = lookupMatchingNode(changePoint);

                        if (nodeResult.node().isEmpty()) {
                            logger.debugf("Source not found for change: %s", changePoint.oldSource());
                            failedPoints.add(changePoint);
                            continue;
                        }

                        CoreHistoricalNode existingNode = nodeResult.node().get();
                        CoreHistoricalNode retiredNode = retireNode(
                            existingNode,
                            changePoint.timestamp(),
                            definitionWriterSupplier.get()
                        );

                        if (changePoint.isRetirement()) {
                            pendingDefinitionCommits.add(() -> {
                                nodeTree.recursiveRetireWithParent(retiredNode);
                                // Returning null from computeIfPresent removes the whole NodeList
                                // entry for the ID, not just this version.
                                nodeIdCache.computeIfPresent(retiredNode.nodeId(), (id, nodes) -> {
                                    nodes.remove(existingNode);
                                    return null;
                                });
                            });
                            successPoints.add(changePoint);
                            continue;
                        }


                        QualifiedPath newSource = transformPath(changePoint.newSource());
                        CoreHistoricalNode.Builder builder = CoreHistoricalNode.newBuilder(existingNode)
                            .source(newSource)
                            .createdTime(changePoint.timestamp());

                        if (existingNode.metadata().isPresent()) {
                            MetadataPoint metadata = MetadataPoint.builder(existingNode.metadata().get())
                                .source(newSource)
                                .build();
                            builder.metadata(metadata);
                        }

                        // Create and append new node
                        CoreHistoricalNode newNode = builder.build();
                        // The cache action queued here first retires the old path in the tree and
                        // then adds the new node.
                        appendDefinitionRow(newNode, definitionWriterSupplier.get());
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
                    if (!successPoints.isEmpty()) {
                        nodeTreeLock.writeLock().lock();
                        try {
                            commitAndCloseWriter(definitionWriterSupplier.get());
                            pendingDefinitionCommits.forEach(Runnable::run);
                        } catch (Exception e) {
                            logger.error("Error updating cache", e);
                        } finally {
                            nodeTreeLock.writeLock().unlock();
                        }
                    }
                }
                return StorageResult.of(successPoints, failedPoints);
            } finally {
                normalOperationsLock.unlock();
            }
        }

        /**
         * Each change runs its own UPDATE statement, so no writers or commit phase are involved. A
         * change that throws or updates no rows counts as failed, and the remaining changes still
         * run.
         */
        @Override
        protected StorageResult<AnnotationChangePoint> applyAnnotationChanges(List<AnnotationChangePoint> annotationChangePoints) {
            if (annotationChangePoints.isEmpty()) {
                return StorageResult.success();
            }

            normalOperationsLock.lock();
            try {
                List<AnnotationChangePoint> successPoints = new ArrayList<>();
                List<AnnotationChangePoint> failedPoints = new ArrayList<>();

                for (AnnotationChangePoint change : annotationChangePoints) {
                    try {
                        boolean success = change.isDeletion() ? deleteAnnotation(change) : updateAnnotation(change);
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
            } finally {
                normalOperationsLock.unlock();
            }
        }

        /**
         * A change without a value is handled as a deletion. Otherwise the type, the notes and the
         * change timestamp in microseconds are bound at indexes 0 to 2. The statement names the
         * annotation by ID and must update at least one row for the change to count as a success.
         */
        private boolean updateAnnotation(AnnotationChangePoint changePoint) throws SqlException {
            if (changePoint.value() == null) {
                return deleteAnnotation(changePoint);
            }
            logger.tracef("Updating annotation: %s", changePoint);

            try (var sqlContext = QueryUtils.createExecutionContext(cairoEngine, false)) {
                UUID annId = changePoint.identifier();
                AnnotationPoint newAnnotationPoint = changePoint.updatedAnnotationPoint();
                Annotation annValue = newAnnotationPoint.value();

                BindVariableService bindVariableService = sqlContext.getBindVariableService();
                bindVariableService.clear();
                bindVariableService.setStr(0, annValue.type());
                bindVariableService.setStr(1, annValue.notes());
                bindVariableService.setTimestamp(2, convertToMicros(changePoint.timestamp()));

                String queryString = NodeAnnotations.updateAnnotation(getTableName(ANNOTATIONS), annId);
                long rows = cairoEngine.update(queryString, sqlContext);

                logger.tracef("%d row(s) updated for annotation id: %s", rows, changePoint);
                return rows > 0;
            }
        }

        /**
         * Binds only the change timestamp, at index 0; success again means at least one row was
         * updated.
         */
        private boolean deleteAnnotation(AnnotationChangePoint changePoint) throws SqlException {
            logger.tracef("Deleting annotation: %s", changePoint);

            try (var sqlContext = QueryUtils.createExecutionContext(cairoEngine, false)) {
                UUID annId = changePoint.identifier();
                BindVariableService bindVariableService = sqlContext.getBindVariableService();
                bindVariableService.setTimestamp(0, convertToMicros(changePoint.timestamp()));

                String queryString = NodeAnnotations.deleteAnnotation(getTableName(ANNOTATIONS), annId);
                long rows = cairoEngine.update(queryString, sqlContext);

                logger.tracef("Marked %d row(s) deleted for annotation id: %s", rows, changePoint);
                return rows > 0;
            }
        }

        @Override
        protected boolean isEngineUnavailable() {
            return ProfileStatus.ERRORED.equals(getStatus());
        }

        /**
         * Opens a writer for an existing table by its token; the operation string is the label the
         * engine records for why the writer is held.
         */
        private TableWriterAPI getTableWriter(String tableName, String operation) {
            TableToken tableToken = cairoEngine.getTableTokenIfExists(tableName);
            return cairoEngine.getTableWriterAPI(tableToken, operation);
        }

        /**
         * Finds the node version a point should be written under. The tree is checked first and
         * then the short-lived definition cache, both by normalized path. A node active at the
         * point's time matches; failing that, another version of the same ID that covers that time
         * matches. Otherwise a version is built: for a point earlier than the node's creation,
         * from an earlier stored version or by stretching back; for a later point, as a fresh
         * unretired copy starting at the point's time.
         */
        private NodeLookupResult lookupMatchingNode(TemporalPoint<?, ?> point) {
            QualifiedPath normalizedPath = transformPath(point.source());

            Optional<CoreHistoricalNode> nodeOptional = findNode(normalizedPath).or(() -> {
                String path = normalizedPath.toString().toLowerCase();
                return Optional.ofNullable(tempDefinitionCache.getIfPresent(path));
            });

            if (nodeOptional.isEmpty()) {
                return NodeLookupResult.none();
            }

            CoreHistoricalNode node = nodeOptional.get();
            Instant pointTimestamp = point.timestamp();

            if (node.isActiveAt(pointTimestamp)) {
                return NodeLookupResult.match(node);
            }

            // Extra caching for nodes with same ID, but outside retirement range
            var nodeList = nodeIdCache.get(node.nodeId());
            if (nodeList != null) {
                nodeOptional = nodeList.findNodeCoveringTimestamp(pointTimestamp);
            } else {
                nodeOptional = Optional.empty();
            }

            if (nodeOptional.isPresent()) {
                return NodeLookupResult.match(nodeOptional.get());
            }

            var shouldCreate = true;

            // Example: a node created at 100 and a point at 50. With no stored version before 50,
            // the result is a copy created at 50 and retired at 100, covering just the gap, with
            // shouldCreate true. If a version from 20 retired at 40 exists, it is returned as is
            // when active at 50; otherwise it is rebuilt with its retired time set to 50.
            if (pointTimestamp.isBefore(node.createdTime())) {
                // We got a hit for the node, but we have new historical data out of order.
                // 1. This is the earliest instance of the node, and if we're earlier than the creation time, we just
                // need to adjust the creation time of our node to fix that. No new node needed. Alternatively, this
                // historical value points to a deleted node, so we need to make that node for this value and then delete
                // it.
                Optional<CoreHistoricalNode> previousNode = queryForPriorNode(node.nodeId(), pointTimestamp);

                // If we have a matching node, check if the active time from above doesn't match, and if
                // not, we need to create a new historical node for it, and treat this new node as the latest
                // node
                if (previousNode.isEmpty()) { // Case 1
                    // If there aren't matches, just adjust the creation time of our node and send back this specific
                    // node to be update/inserted. At this point, this new node is the latest matching node
                    node = CoreHistoricalNode.newBuilder(node)
                        .createdTime(pointTimestamp)
                        .retiredTime(node.createdTime())
                        .build();

                    return NodeLookupResult.of(node, true);
                }

                node = previousNode.get();

                // Next, if this node isn't an exact match, it means we found a node with one value change and
                // now we need to create a new node for the value change, and send it back as this is our latest
                // active node.
                shouldCreate = !node.isActiveAt(pointTimestamp);
                if (shouldCreate) {
                    // The configuration change should technically be it's own node. So we need to create a new one
                    // for our new point to come after.
                    CoreHistoricalNode.Builder builder = CoreHistoricalNode.newBuilder(node)
                        .createdTime(node.createdTime())
                        .retiredTime(pointTimestamp);

                    if (point instanceof MetadataPoint mp) {
                        builder.metadata(mp);
                    }
                    node = builder.build();
                }
            } else {
                // There was a delete after the last node we found and before this new point, so a new node is
                // created from this point onward with the most recent configuration.
                node = CoreHistoricalNode.newBuilder(node)
                    .createdTime(pointTimestamp)
                    .unretire()
                    .build();
            }

            // For the later-point branch: a node created at 100 and retired at 150 with a point at
            // 200 gives a copy created at 200 with no retired time, and shouldCreate is true.
            return NodeLookupResult.of(node, shouldCreate);
        }

        /**
         * Asks the tables for the node's version in the range from EPOCH up to, but not including,
         * the point's time. Any hit is added to that node ID's version list, so later lookups find
         * it without SQL.
         */
        private Optional<CoreHistoricalNode> queryForPriorNode(UUID nodeId, Instant activeTime) {
            TimeRange timeRange = TimeRange.exclusive(Instant.EPOCH, activeTime);
            logger.tracef("Performing fresh node lookup query for nodeId: %s, timeRange: %s", nodeId, timeRange);

            Optional<CoreHistoricalNode> nodeOptional = queryEngine.queryForHistoricalNodesById(
                Set.of(nodeId),
                timeRange
            ).values().stream().findFirst();

            nodeOptional.ifPresent(node -> nodeIdCache.computeIfAbsent(node.nodeId(), k -> new NodeList()).add(node));
            return nodeOptional;
        }

        /**
         * With an existing node, newBuilder carries over its ID, source and time range, and only
         * the metadata and data type change. Without one, the source and created time come from
         * the metadata. The data type is read from the metadata's DataType property.
         */
        private CoreHistoricalNode createNewNode(MetadataPoint metadata, @Nullable CoreHistoricalNode existingNode) {
            var nodeBuilder = existingNode == null ?
                CoreHistoricalNode.newBuilder()
                    .source(transformPath(metadata.source()))
                    .createdTime(metadata.timestamp()) :
                CoreHistoricalNode.newBuilder(existingNode);
            nodeBuilder.metadata(metadata)
                .dataType(metadata.value().get(WellKnownTagProps.DataType));

            return nodeBuilder.build();
        }

        /**
         * Writes one definition row: the node ID symbol at column 0, the lower-cased source at 1,
         * the data type at 2 with -1 for none, and the retired time at 4 with Long.MIN_VALUE for
         * none. The created time becomes the row's timestamp through newRow. The node also goes
         * into the short-lived definition cache under the same lower-cased source, before any
         * commit.
         */
        private void appendDefinitionRow(CoreHistoricalNode node, TableWriterAPI definitionWriter) {
            try (var ignored = logger.mdcPutClosable("operation", "insert_node")) {
                logger.tracef("Appending row for node definition: %s", node);

                long createdTimeMicro = convertToMicros(node.createdTime());
                TableWriter.Row row = definitionWriter.newRow(createdTimeMicro);

                // Position 0 is the dictionary encoded nodeId
                UUID nodeId = node.nodeId();
                row.putSym(0, nodeId.toString());

                // Position 1 is the source
                String historicalPath = node.source().toString().toLowerCase();
                row.putVarchar(1, new Utf8String(historicalPath));

                // Position 2 is the dataType
                row.putByte(2, (byte) node.dataType().map(DataType::getIntValue).orElse(-1).intValue());

                // Position 4 is the retired timestamp (can be NULL)
                long retiredTimeMicro = node.retiredTime()
                    .map(CoreHistorian::convertToMicros)
                    .orElse(Long.MIN_VALUE);
                row.putTimestamp(4, retiredTimeMicro);

                row.append();
                tempDefinitionCache.put(historicalPath, node);
            }
        }

        /**
         * The metadata timestamp becomes the row time, and the values are stored as JSON made by
         * METADATA_GSON, the same instance used to parse them back.
         */
        private void appendMetadataRow(
            MetadataPoint metadata,
            UUID nodeId,
            TableWriterAPI definitionWriter
        ) {
            try (var ignored = logger.mdcPutClosable("operation", "insert_metadata")) {
                logger.tracef("Appending row for metadata: %s", metadata);
                long metadataTimeMicros = convertToMicros(metadata.timestamp());
                TableWriter.Row row = definitionWriter.newRow(metadataTimeMicros);

                // Position 0 is the dictionary encoded nodeId
                row.putSym(0, nodeId.toString());

                // Position 1 is the metadata
                Utf8String metadataJson = new Utf8String(METADATA_GSON.toJson(metadata.value()));
                row.putVarchar(1, metadataJson);

                row.append();
            }
        }

        /**
         * There are three outcomes. With no usable node, new metadata and a new node are built and
         * a definition row is appended. A node not active at the point's time has its range
         * stretched. An active node is also checked for a data-type change when the point is a
         * data point. Every outcome except the unchanged one queues updateNodeCaches for after the
         * commit.
         */
        private <P extends TemporalPoint<?, ?>> NodeValidationResult validatePointType(
            P point,
            Supplier<TableWriterAPI> definitionWriter
        ) {
            NodeLookupResult nodeLookupResult = lookupMatchingNode(point);
            Optional<CoreHistoricalNode> nodeOptional = nodeLookupResult.node();

            if (nodeOptional.isEmpty() || nodeLookupResult.shouldCreate()) {
                logger.tracef("Node not found for point with source and timestamp: %s, %s",
                    point.source(), point.timestamp());
                // Extract any existing metadata to be merged with the new metadata
                MetadataPoint existingMetadata = nodeLookupResult.node()
                    .flatMap(CoreHistoricalNode::metadata)
                    .orElse(null);

                // Create new metadata and node
                MetadataPoint newMetadata = createNewMetadata(point, existingMetadata);
                // createNewMetadata merges existing metadata into the new metadata, and an
                // existing node keeps its ID and range.
                CoreHistoricalNode newHistoricalNode = createNewNode(newMetadata, nodeOptional.orElse(null));

                // Append new node to node table
                appendDefinitionRow(newHistoricalNode, definitionWriter.get());
                return NodeValidationResult.commit(newHistoricalNode, CoreHistorian.this::updateNodeCaches);
            }

            // If the node isn't active at the point's timestamp, update its time available and return the updated node
            CoreHistoricalNode currentHistoricalNode = nodeOptional.get();
            if (!currentHistoricalNode.isActiveAt(point.timestamp())) {
                // Always update/append definitions - don't create new nodes during storage
                logger.tracef("Node found for point with source and timestamp: %s, %s, but is invalid range.",
                    point.source(), point.timestamp());
                CoreHistoricalNode newNode = updateNodeTimeAvailable(
                    currentHistoricalNode,
                    point.timestamp(),
                    definitionWriter
                );
                return NodeValidationResult.commit(newNode,CoreHistorian.this:: updateNodeCaches);
            }

            // If point is a DataPoint, then we need to validate data type
            if (point instanceof DataPoint<?> dataPoint) {
                return validateDataType(dataPoint, currentHistoricalNode, definitionWriter);
            }

            // Point matched an active node, no updates required
            return NodeValidationResult.complete(currentHistoricalNode);
        }

        /**
         * A point without a value class leaves the node alone. A node without a type adopts the
         * point's type in a new definition row. A different type retires the node at the point's
         * time and starts a new version with the same ID and the new type. Example: a node typed
         * since 100 gets a point of another type at 200; one row retires it at 200 and another
         * starts it at 200 with the new type.
         */
        private NodeValidationResult validateDataType(
            DataPoint<?> point,
            CoreHistoricalNode node,
            Supplier<TableWriterAPI> definitionWriter
        ) {
            Optional<? extends Class<?>> valueClass = point.valueClass();

            // If the value class is unknown. Log it out and just fail eventually at the actual storage level
            if (valueClass.isEmpty()) {
                logger.tracef("No explicit value type for point in node %s. " +
                    "Will attempt coercion during storage.", node.nodeId());
                return NodeValidationResult.complete(node);
            }

            DataType pointType = DataType.getTypeForClass(valueClass.get());
            Optional<DataType> nodeDataType = node.dataType();
            if (nodeDataType.isEmpty()) {
                logger.tracef("No data type found for node %s. Updating with type %s.", node.nodeId(), pointType);
                node = CoreHistoricalNode.newBuilder(node)
                    .dataType(pointType)
                    .build();
                appendDefinitionRow(node, definitionWriter.get());

                return NodeValidationResult.commit(node, CoreHistorian.this::updateNodeCaches);
            }

            DataType dataType = nodeDataType.get();
            if (!dataType.equals(pointType)) {
                logger.tracef("Data type mismatch for node %s. Expected: %s, Got: %s. Creating new node.",
                    node.nodeId(), dataType, pointType);

                // Retire the existing node
                retireNode(node, point.timestamp(), definitionWriter.get());
                node = CoreHistoricalNode.newBuilder(node)
                    .createdTime(point.timestamp())
                    .dataType(pointType)
                    .unretire()
                    .build();
                appendDefinitionRow(node, definitionWriter.get());

                return NodeValidationResult.commit(node, CoreHistorian.this::updateNodeCaches);
            }
            return NodeValidationResult.complete(node);
        }

        // Updates node time available
        private CoreHistoricalNode updateNodeTimeAvailable(
            CoreHistoricalNode node,
            Instant newTime,
            Supplier<TableWriterAPI> definitionWriter
        ) {
            logger.tracef("Updating node %s with new time available %s.", node.nodeId(), newTime);
            CoreHistoricalNode.Builder nodeBuilder = CoreHistoricalNode.newBuilder(node);
            // A point before the node's creation moves the created time back to the point's time;
            // any other point sets the retired time to the point's time. Example: a node created
            // at 100 and retired at 150 gets a point at 200 and becomes created at 100, retired at
            // 200.
            if (newTime.isBefore(node.createdTime())) {
                nodeBuilder.createdTime(newTime);
            } else {
                nodeBuilder.retiredTime(newTime);
            }
            CoreHistoricalNode newNode = nodeBuilder.build();
            appendDefinitionRow(newNode, definitionWriter.get());

            return newNode;
        }

        /**
         * Appends a retired copy of the node; the caller commits the writer and updates the
         * caches.
         */
        private CoreHistoricalNode retireNode(CoreHistoricalNode node, Instant timestamp, TableWriterAPI writer) {
            logger.tracef("Retiring node %s.", node.nodeId());
            CoreHistoricalNode retiredNode = CoreHistoricalNode.newBuilder(node)
                .retiredTime(timestamp)
                .build();

            appendDefinitionRow(retiredNode, writer);
            return retiredNode;
        }

        /**
         * Runs on the listener's thread. Nodes under sys/<old system name> that are currently
         * active and not implicit get a source change to the new name, applied directly through
         * applySourceChanges. The stored name is updated afterwards even if some changes failed,
         * so later notifications compare against the new name.
         */
        private void onSystemNameUpdate(String newSystemName) {
            Instant now = Instant.now();

            QualifiedPath sysPath = QualifiedPath.of("sys", currentSystemName);
            Collection<CoreHistoricalNode> nodes;
            nodeTreeLock.readLock().lock();
            try {
                nodes = nodeTree.getAllNestedChildren(sysPath);
            } finally {
                nodeTreeLock.readLock().unlock();
            }

            List<SourceChangePoint> sourceChangePoints = nodes.stream()
                .filter(CoreHistoricalNode::isCurrentlyActive)
                .filter(Predicate.not(CoreHistoricalNode::isImplicit))
                .map(node -> {
                    QualifiedPath oldSource = node.source();
                    QualifiedPath newSource = oldSource.replace("sys", newSystemName);
                    return SourceChangePoint.update(oldSource, newSource, now);
                }).toList();

            logger.infof(
                "[%s] Applying system source change to %d active nodes: '%s' -> '%s'",
                historianName, nodes.size(), currentSystemName, newSystemName
            );
            var result = applySourceChanges(sourceChangePoints);

            if (!result.failedData().isEmpty()) {
                logger.errorf(
                    "[%s] Failed to apply system source change for %d nodes on handling system name update",
                    historianName, result.failedData().size()
                );
            }

            currentSystemName = newSystemName;
        }
    }

    /**
     * Helper class for executing browse operations on a historian. This class is used to browse the historian for
     * historical nodes that match the given filter. The results are published to the given publisher.
     */
    private class BrowseExecutor {
        /**
         * Paused browses keyed by continuation ID. An entry lives at most 10 minutes after its
         * last put, and beyond 100 entries the cache evicts some.
         */
        private static final com.google.common.cache.Cache<String, BrowseExecutor> CURRENT_CACHE =
            CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(100).build();

        private final LoggerEx logger;

        /**
         * The filter and publisher are replaced when a paused browse resumes, so each request's
         * own objects receive the results.
         */
        private BrowseFilter filter;

        private String browseId;

        private BrowsePublisher publisher;

        /**
         * Holds the position within the current level between a pause and its resumption.
         */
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
            // A random UUID string serves as the continuation ID; it is set to null once the
            // browse completes.
            this.browseId = UUID.randomUUID().toString();
            this.logger = parentLogger.createSubLogger("browse");
        }

        public static BrowseExecutor resumeFromContinuation(
            String continuationId,
            BrowseFilter filter,
            BrowsePublisher publisher
        ) {
            // A resumed executor stays in the cache until it completes or expires; resuming does
            // not remove it.
            var executor = CURRENT_CACHE.getIfPresent(continuationId);
            if (executor != null) {
                executor.filter = filter;
                executor.publisher = publisher;
                executor.updateCurrentRoot();
            }
            return executor;
        }

        private void updateCurrentRoot() {
            // A paused browse keeps its iterator and resumes with the next unvisited node.
            // Only when no iterator is held does it restart below the last processed node.
            if (this.lastProcessedNode != null && this.nodes == null) {
                this.currentRoot = lastProcessedNode.source();
                this.nodes = null;
            }
        }

        private void execute() {
            logger.debugf("Starting browse operation. {Root: %s, Filter: %s}", currentRoot, filter);

            long start = System.currentTimeMillis();
            browse();

            logger.debugf(
                "Finished browse operation. {Total: %s, Duration: %s, Continuation: %s}",
                publisher.getResultCount(),
                formatDurationSince(start),
                browseId != null
            );
        }

        /**
         * The iterator over the root's entries is taken under the tree's read lock, and the loop
         * then reads from it outside that lock. The result count is checked before each node: with
         * a maximum of 50, the browse stops as soon as 50 results are published, stores itself
         * under its ID and reports that ID as the continuation point. Running out of nodes, or
         * cancellation, removes any stored continuation.
         */
        private void browse() {
            // If we don't have a set of nodes, grab all the nodes at this level
            if (nodes == null) {
                nodeTreeLock.readLock().lock();
                try {
                    nodes = nodeTree.browse(currentRoot).iterator();
                } finally {
                    nodeTreeLock.readLock().unlock();
                }
            }

            boolean cacheExecutor = false;
            while (nodes.hasNext() && !publisher.isCanceled()) {
                // If we reach max results, this is where we'll truncate and schedule a continuation point
                if (filter.hasMaxResults() && publisher.getResultCount() >= filter.getMaxResults()) {
                    logger.debugf("Max results reached. Stopping browse operation.");
                    cacheExecutor = true;
                    break;
                }

                CoreHistoricalNode node = nodes.next();
                processNode(node);
                this.lastProcessedNode = node;
            }
            if (cacheExecutor) {
                publisher.setContinuationPoint(browseId);
                addContinuation(browseId, this);
            } else {
                removeContinuation(browseId);
                browseId = null;
            }
        }

        /**
         * Skips nodes that fail the name filters, and skips retired nodes unless INCLUDE_RETIRED
         * is true. Metadata is attached only when INCLUDE_METADATA is true. In a recursive browse,
         * a node with children is handed to a child executor that publishes through
         * publisher.recurse(source), and b.add() is not called; any other node is added at this
         * level.
         */
        private void processNode(CoreHistoricalNode node) {
            QualifiedPath path = node.source();
            if (!filter.checkNameFilters(path)) {
                return;  // No publishing
            }

            if (node.retiredTime().isPresent() &&
                !Boolean.TRUE.equals(filter.getOrDefaultTrait(HistorianBrowseTraits.INCLUDE_RETIRED))) {
                return;
            }

            String lastPathId = path.getLastPathComponentId();
            String lastPath = path.getLastPathComponent();

            var b = publisher.newNode(lastPathId, lastPath)
                .creationTime(node.createdTime())
                .retiredTime(node.retiredTime().orElse(null));

            // If metadata is present
            Optional<MetadataPoint> meta = node.metadata();
            boolean includeMeta = Boolean.TRUE.equals(
                filter.getOrDefaultTrait(HistorianBrowseTraits.INCLUDE_METADATA)
            );
            if (includeMeta && meta.isPresent()) {
                b = b.metadata(meta.get());
            }

            boolean hasChildren;
            nodeTreeLock.readLock().lock();
            try {
                hasChildren = !nodeTree.getChildren(path).isEmpty();
            } finally {
                nodeTreeLock.readLock().unlock();
            }
            b = b.hasChildren(hasChildren);

            if (filter.isRecursive() && hasChildren) {
                QualifiedPath source = node.source();
                var childExecutor = new BrowseExecutor(
                    source,
                    filter,
                    publisher.recurse(source),
                    logger
                );
                childExecutor.execute();
            } else {
                b.add();
            }
        }
    }
}
