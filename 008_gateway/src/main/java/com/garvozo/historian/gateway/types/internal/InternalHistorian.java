/*
 * Stores tag history in a SQLite database, held in a file or in a shared in-memory database, and
 * serves it through a query engine and a storage engine built over that database. onStartup loads
 * the driver, verifies the tables, picks the path adapter from the verification flags, builds both
 * engines, loads every active tagdetails row into the in-memory nodeTree and seeds the sync id
 * counter before registering the store-and-forward sink. Storage and query code map qualified
 * paths to tag ids through nodeTree, and most database work runs under the fair dbLock taken
 * through lockDB. Stored rows carry a syncid, so getSyncData and getAvailableCount can hand
 * batches to an optional remote sync by id. A gateway system-name change is turned into source
 * changes that move active paths to the new name, and late data stamped before the change is
 * remapped.
 */
package com.garvozo.historian.gateway.types.internal;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.historian.common.model.HistorianProperties;
import com.garvozo.historian.common.model.TimeRange;
import com.garvozo.historian.common.model.data.AnnotationChangePoint;
import com.garvozo.historian.common.model.data.AnnotationPoint;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ComplexPointType;
import com.garvozo.historian.common.model.data.DataPointFactory;
import com.garvozo.historian.common.model.data.DataPointType;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.common.model.options.AnnotationQueryKey;
import com.garvozo.historian.common.model.options.AnnotationQueryOptions;
import com.garvozo.historian.common.model.options.MetadataQueryKey;
import com.garvozo.historian.common.model.options.MetadataQueryOptions;
import com.garvozo.historian.common.model.options.RawQueryKey;
import com.garvozo.historian.common.model.options.RawQueryOptions;
import com.garvozo.historian.gateway.api.AbstractHistorian;
import com.garvozo.historian.gateway.api.Status;
import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.historian.gateway.api.paths.StandardHistorianPathAdapter;
import com.garvozo.historian.gateway.api.query.AbstractQueryEngine;
import com.garvozo.historian.gateway.api.query.HistoricalNodeTree;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.query.browsing.BrowsePublisher;
import com.garvozo.historian.gateway.api.query.processor.AnnotationPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.DefaultProcessingContext;
import com.garvozo.historian.gateway.api.query.processor.MetadataPointProcessor;
import com.garvozo.historian.gateway.api.query.processor.RawPointProcessor;
import com.garvozo.historian.gateway.api.storage.AbstractStorageEngine;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.historian.gateway.distributed.sync.BatchedIdDataSynchronizer;
import com.garvozo.historian.gateway.distributed.sync.LegacyHistorianSyncable;
import com.garvozo.historian.gateway.interop.TagHistoryDataSinkBridge;
import com.garvozo.historian.gateway.types.internal.config.InternalHistorianExtensionPoint;
import com.garvozo.historian.gateway.types.internal.config.InternalHistorianSettings;
import com.garvozo.historian.gateway.types.internal.model.InternalHistoricalNode;
import com.garvozo.historian.gateway.types.internal.tables.Annotations;
import com.garvozo.historian.gateway.types.internal.tables.TagData;
import com.garvozo.historian.gateway.types.internal.tables.TagDetails;
import com.garvozo.historian.gateway.types.internal.util.InternalHistorianKnownProps;
import com.garvozo.historian.gateway.types.internal.util.PathUtils;
import com.garvozo.historian.gateway.types.internal.util.SysOmittingHistorianPathAdapter;
import com.garvozo.historian.gateway.types.internal.util.TableVerifier;
import com.garvozo.historian.gateway.types.remote.RemoteHistorianSink;
import com.garvozo.historian.gateway.util.SQLiteConnectionWrapper;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.historian.HistorianBrowseTraits;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.history.TagGroupHistorySet;
import com.garvozo.ignition.gateway.history.TagHistoryData;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.sync.DatabaseSyncIdTracker;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

import static com.garvozo.ignition.common.FormatUtil.formatDurationSince;
import static com.garvozo.ignition.common.TypeUtilities.coerceNullSafe;
import static com.garvozo.ignition.common.TypeUtilities.toBool;
import static com.garvozo.ignition.common.TypeUtilities.toDate;
import static com.garvozo.ignition.common.TypeUtilities.toInteger;
import static com.garvozo.ignition.common.TypeUtilities.toLong;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.moveDatabaseFile;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.runPrepScalarQuery;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.runPrepUpdateQuery;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.runScalarQuery;

/**
 * Implementing BatchedIdDataSynchronizer lets the sync machinery pull stored rows batch by batch:
 * getAvailableCount reports how many sync ids are pending from a given id, and getSyncData returns
 * the rows stamped with one id.
 */
public class InternalHistorian
    extends AbstractHistorian<InternalHistorianSettings>
    implements BatchedIdDataSynchronizer<TagHistoryData> {

    /**
     * One Gson instance both writes node metadata into the tagdetails.metadata column (insertNode)
     * and reads it back (parseMetadataJson), so the stored JSON is always produced and parsed by
     * the same TagGson setup.
     */
    private static final Gson METADATA_GSON = TagGson.create();

    /**
     * Created lazily by getDatasource. handleNameChange sets it to null for file databases, so the
     * next getDatasource call builds a URL from the renamed file path.
     */
    private SQLiteDataSource datasource;
    /**
     * Fixed at construction. It selects the shared in-memory URL in createDatabaseUrl, is passed
     * to every SQLiteConnectionWrapper, and keeps getTotalDataCount recounting on every call.
     */
    private final boolean isInMemory;
    private final PropertySet properties;

    /**
     * These four are null until onStartup assigns them. pathAdapter must be set before the engines
     * are built, because both engine constructors read getPathAdapter().
     */
    private QualifiedPathAdapter pathAdapter;
    private QueryEngine queryInterface;
    private StorageEngine storageInterface;
    private TagHistoryDataSinkBridge dataSink;

    /**
     * Becomes AVAILABLE only as the last step of onStartup and UNAVAILABLE in onShutdown.
     * getStatus maps every other state to ERRORED, which both engines report as unavailable.
     */
    private Status status = Status.UNAVAILABLE;

    private static final String JDBC_DRIVER_CLASS = "org.sqlite.JDBC";
    private static final String JDBC_SQLITE_PREFIX = "jdbc:sqlite:";
    private static final String FILE_DB_FORMAT = JDBC_SQLITE_PREFIX + "%s";
    /**
     * A file: URI with mode=memory and cache=shared makes every connection that opens the same
     * name share one in-memory database. createDatabaseUrl inserts a random UUID as that name, so
     * each historian instance gets its own database.
     */
    private static final String IN_MEMORY_DB_FORMAT = JDBC_SQLITE_PREFIX + "file:%s?mode=memory&cache=shared";

    /**
     * Index from qualified path to the active node for that path. loadNodeCacheTree fills it from
     * tagdetails rows whose retired column is NULL, and insertNode and retireExistingNode keep it
     * current, so storage and queries resolve paths to tag ids without SQL. Some readers also hold
     * synchronized(nodeTree) while they look up or iterate.
     */
    private final HistoricalNodeTree<InternalHistoricalNode> nodeTree = new HistoricalNodeTree<>(InternalHistoricalNode::new);
    /**
     * The lock is fair, so waiting threads acquire it roughly in arrival order. Because it is
     * reentrant, code that already holds it can call lockDB again; insertTag does this when it
     * runs executeMaintenance during a store.
     */
    private final ReentrantLock dbLock = new ReentrantLock(true);
    /**
     * True means the next getTotalDataCount runs count(*). After a count on a file database it
     * becomes false, and totalCountCache is then adjusted by deletions and stored points. A failed
     * maintenance step sets it back to true.
     */
    private volatile boolean queryTotalCount = true;
    /**
     * System.nanoTime() taken at the end of the last executeMaintenance call, and 0 until the
     * first run. isMaintenanceNeeded measures the interval from it.
     */
    private long lastMaintenanceNano = 0L;
    /**
     * Last known tagdata row count. It is decreased by updateCountCache after deletions and
     * increased by SqliteStorageSession.close after stores.
     */
    private long totalCountCache = 0L;

    private final Object syncDataLock = new Object();
    /**
     * Shared sync id counter, seeded by initializeSync and advanced only inside
     * incrementAndGetStorageSyncId under syncDataLock. Stored tagdata, retirement and annotation
     * rows are stamped with values taken from it.
     */
    private int storageSyncId;

    /**
     * Null when remote sync is disabled or misconfigured. initializeSync and onShutdown both check
     * for null before they use it.
     */
    @Nullable
    private final LegacyHistorianSyncable historianSyncable;

    public InternalHistorian(
        GatewayContext context,
        PropertySet properties,
        TagHistorySyncSettings syncSettings
    ) {
        // The historian name comes from the NAME property, and the in-memory choice defaults to a
        // file database. When sync is configured, createHistorianSyncable runs here and calls
        // getDatasource, so the datasource is created during construction rather than at startup.
        super(context, properties.get(InternalHistorianKnownProps.NAME));
        this.properties = properties;
        isInMemory = properties.getNonNull(InternalHistorianKnownProps.IN_MEMORY_DB, false);
        historianSyncable = createHistorianSyncable(syncSettings);
    }

    /**
     * Returns null, after logging, when isValidSyncConfiguration fails or the remote server id
     * does not parse. Otherwise it builds a syncable that reads from this historian through
     * getSyncData, tracks progress with a DatabaseSyncIdTracker on this database, and sends
     * batches to a RemoteHistorianSink keyed by StorageKey.repeated(historianName).
     */
    @Nullable
    private LegacyHistorianSyncable createHistorianSyncable(TagHistorySyncSettings syncSettings) {
        if (!isValidSyncConfiguration(syncSettings)) {
            logger.debugf("Remote sync is disabled or misconfigured for historian '%s'.", historianName);
            return null;
        }

        ServerId remoteServerId = ServerId.fromString(syncSettings.getRemoteServer());
        if (remoteServerId == null) {
            logger.warnf("Invalid remote server ID for historian '%s'.", historianName);
            return null;
        }

        return LegacyHistorianSyncable.builder()
            .context(context)
            .syncIdTracker(new DatabaseSyncIdTracker(getDatasource(), historianName))
            .source(this)
            .target(new RemoteHistorianSink(
                context,
                StorageKey.repeated(historianName),
                remoteServerId,
                syncSettings.getRemoteProvider(),
                syncSettings.getMaxBatchSize()
            ))
            .syncSettings(syncSettings)
            .build();
    }

    /**
     * Sync counts as configured only when it is enabled and both provider and server are
     * non-blank. StringUtils.isAnyBlank is true for null, empty or whitespace-only values.
     */
    private static boolean isValidSyncConfiguration(TagHistorySyncSettings settings) {
        return settings.isRemoteSyncEnabled() &&
            !StringUtils.isAnyBlank(settings.getRemoteProvider(), settings.getRemoteServer());
    }

    //region Initialization
    private SQLiteDataSource createDataSource() {
        SQLiteConfig sqLiteConfig = new SQLiteConfig();
        // The busy timeout is in milliseconds, so a connection waits up to 30 seconds for a locked
        // database before failing. WAL journaling lets readers proceed while another connection
        // writes.
        sqLiteConfig.setBusyTimeout(30_000);
        sqLiteConfig.setJournalMode(SQLiteConfig.JournalMode.WAL);

        SQLiteDataSource sqLiteDataSource = new SQLiteDataSource(sqLiteConfig);
        // Each call to createDatabaseUrl for an in-memory historian picks a new random name. A
        // rebuilt datasource would therefore open a different, empty database, which is why
        // handleNameChange keeps the datasource for in-memory historians.
        sqLiteDataSource.setUrl(createDatabaseUrl());

        return sqLiteDataSource;
    }

    private String createDatabaseUrl() {
        if (isInMemory) {
            return IN_MEMORY_DB_FORMAT.formatted(UUID.randomUUID());
        } else {
            // An explicit FILE_PATH property takes precedence. Without one, the path is derived
            // from the historian name by getFilePath.
            Path filePath = Objects.requireNonNullElseGet(
                this.properties.get(InternalHistorianKnownProps.FILE_PATH),
                this::getFilePath
            );

            File parentDir = filePath.getParent().toFile();
            // A failure to create the parent directory is only logged; the URL is still built and
            // returned.
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                logger.errorf(
                    "Unable to create parent directory '%s' for Internal Historian database.",
                    parentDir
                );
            }
            return FILE_DB_FORMAT.formatted(filePath);
        }
    }

    /**
     * TOTAL_POINTS is not read from the property set but computed from the tagdata count through
     * getTotalDataCount. Every other property comes from the property set, falling back to its
     * default.
     */
    @Nullable
    private <T> T getProperty(Property<T> prop) {
        if (prop.equals(InternalHistorianKnownProps.TOTAL_POINTS)) {
            return (T) Long.valueOf(getTotalDataCount());
        }
        return properties.getOrDefault(prop);
    }

    /**
     * The lock is taken before the closable is created, and the closable's close only unlocks. Use
     * it in try-with-resources so the unlock runs on every exit path, including exceptions.
     */
    private DBLockClosable lockDB() {
        dbLock.lock();
        return new DBLockClosable();
    }

    private long getTotalDataCount() {
        // Example for a file database: the first call counts 500 rows, caches 500 and stops
        // recounting; TTL maintenance that deletes 20 rows brings the cache to 480, and a storage
        // session that submits 30 points brings it to 510.
        if (!queryTotalCount) {
            return totalCountCache;
        }

        long start = System.currentTimeMillis();
        try (DBLockClosable ignored = lockDB(); Connection c = getConnection()) {
            totalCountCache = toLong(runScalarQuery(c, "SELECT count(*) FROM tagdata"));

            // The flag is cleared only for file databases, so an in-memory historian runs count(*)
            // on every call.
            if (!properties.getNonNull(InternalHistorianKnownProps.IN_MEMORY_DB, false)) {
                queryTotalCount = false;
            }

            if (logger.isTraceEnabled()) {
                logger.tracef(
                    "Total data count query took %s, result: %s",
                    FormatUtil.formatDurationSince(start),
                    totalCountCache
                );
            }
            return totalCountCache;
        } catch (Exception e) {
            logger.error("Error retrieving count", e);
            // On any failure, -1 is returned and queryTotalCount stays true, so the next call
            // tries the count again.
            return -1L;
        }
    }

    /**
     * Runs under dbLock. The old file path is captured before historianName is reassigned and the
     * new one after, so moveDatabaseFile receives both. For file databases the datasource is then
     * dropped inside synchronized(this), the same monitor getDatasource uses, so the next
     * connection opens the moved file. Any exception is logged and reported as false.
     */
    @Override
    public boolean handleNameChange(String newName) {
        logger.infof("Internal Historian '%s' name changed to '%s'", historianName, newName);
        try (DBLockClosable ignored = lockDB()) {
            Path oldFilePath = getFilePath();
            historianName = newName;
            moveDatabaseFile(oldFilePath, getFilePath());
            if (!isInMemory) {
                synchronized (this) {
                    datasource = null;
                }
            }
            return true;
        } catch (Exception e) {
            logger.errorf("Error handling name change for Internal Historian '%s'", newName, e);
            return false;
        }
    }

    @Override
    public ProfileStatus getStatus() {
        // Only AVAILABLE maps to RUNNING. UNAVAILABLE, both before startup and after shutdown,
        // maps to ERRORED.
        return this.status == Status.AVAILABLE ? ProfileStatus.RUNNING : ProfileStatus.ERRORED;
    }

    @Override
    public QualifiedPathAdapter getPathAdapter() {
        return pathAdapter;
    }

    @Override
    public void onStartup() throws Exception {
        // Order matters here. The driver must load before any connection opens; verifyTables may
        // change the schema and returns the flags that choose pathAdapter; the engines need
        // pathAdapter in their constructors; nodes are loaded before sync starts and before the
        // sink can deliver data. If any step throws, status stays UNAVAILABLE.
        logger.infof("Starting Internal Historian '%s'", getName());

        initDriver();
        Flags flags = verifyTables();

        // flag 1 selects the sys-omitting path adapter
        pathAdapter = flags.hasFlag(1)
            ? SysOmittingHistorianPathAdapter.INSTANCE
            : StandardHistorianPathAdapter.INSTANCE;

        queryInterface = new SqliteQueryEngine();
        // The storage engine constructor also reads the current gateway system name and registers
        // systemPropertiesListener. getOrCreateTag depends on that name.
        storageInterface = new SqliteStorageEngine();
        loadNodeCacheTree();
        initializeSync();

        dataSink = TagHistoryDataSinkBridge.getOrCreate(context, storageInterface, StorageKey.repeated(getName()));
        context.getStoreAndForwardManager().registerSink(dataSink);
        status = Status.AVAILABLE;
    }

    private Flags verifyTables() throws SQLException {
        Flags flags;
        // Auto-commit is off while TableVerifier runs, so its changes are committed together. If
        // verify throws, commit is skipped and the exception leaves onStartup.
        try (DBLockClosable ignored = lockDB(); Connection c = getConnection()) {
            c.setAutoCommit(false);
            flags = TableVerifier.verify(c);
            c.commit();
        }
        logger.debugf("Table verification completed successfully.");
        return flags;
    }

    /**
     * Obtains a wrapped connection from the datasource. Callers handle locking of {@link #dbLock} themselves.
     */
    private Connection getConnection() throws SQLException {
        // Callers open this inside a try-with-resources that also holds lockDB. The isInMemory
        // flag is passed on to the wrapper.
        Connection c = getDatasource().getConnection();
        return new SQLiteConnectionWrapper(c, this.isInMemory);
    }

    private void initDriver() throws IllegalStateException {
        try {
            // Creating the driver class reflectively makes sure the SQLite JDBC driver is loaded
            // before the datasource is used. Any failure becomes an IllegalStateException that
            // aborts onStartup.
            Class.forName(JDBC_DRIVER_CLASS).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load SQLite JDBC Driver.", e);
        }
    }

    /**
     * Expects onStartup to have completed, because storageInterface is cast and used directly. The
     * listener is removed first so no system rename can start source changes during shutdown. The
     * storage processor and the sync are then stopped, status drops to UNAVAILABLE, and the sink
     * is unregistered last.
     */
    @Override
    public void onShutdown() {
        logger.infof("Shutting down Internal Historian '%s'", getName());
        context.getSystemPropertiesManager().removeSystemPropsListener(systemPropertiesListener);
        ((SqliteStorageEngine) storageInterface).prepareForShutdown();
        if (historianSyncable != null) {
            historianSyncable.shutdown();
        }
        status = Status.UNAVAILABLE;
        context.getStoreAndForwardManager().unregisterSink(dataSink);
    }
    //endregion

    @Override
    public Optional<QueryEngine> getQueryEngine() {
        // Optional.of throws on null, so these getters can only be called after onStartup has
        // assigned the engines.
        return Optional.of(queryInterface);
    }

    @Override
    public Optional<StorageEngine> getStorageEngine() {
        return Optional.of(storageInterface);
    }

    /**
     * Synchronized so that concurrent first calls create a single datasource, and so that
     * handleNameChange's reset, made under the same monitor, is seen by the next caller.
     */
    protected synchronized DataSource getDatasource() {
        if (datasource == null) {
            datasource = createDataSource();
        }
        return datasource;
    }


    /**
     * Called by the storage session when a point arrives for a path that has no cached node. If
     * tagdetails has a matching earlier row, the node reuses that tag id and the row is
     * reactivated with the new data type; otherwise a new UUID and row are written. Either way the
     * returned node is also placed in nodeTree.
     */
    public InternalHistoricalNode createOrResetNode(
        Connection conn,
        QualifiedPath path,
        @Nullable DataType dataType
    ) throws SQLException {
        UUID existingId = findExistingNodeId(conn, path);
        InternalHistoricalNode node = new InternalHistoricalNode(path);
        node.setDataType(dataType);

        if (existingId == null) {
            createNewNode(conn, node);
        } else {
            retireExistingNode(conn, node, existingId);
        }

        return node;
    }

    private UUID findExistingNodeId(Connection conn, QualifiedPath path) throws SQLException {
        // ORDER BY id DESC puts the newest matching tagdetails row first, so the id is taken from
        // the most recently written row for this path.
        String idStr = (String) runPrepScalarQuery(
            conn,
            "SELECT tagid FROM tagdetails WHERE tagpath=? AND retired IS NOT NULL ORDER BY id DESC",
            path.toString()
        );
        return idStr != null ? UUID.fromString(idStr) : null;
    }

    /**
     * A brand-new node gets a random id and the current wall-clock creation time. insertNode
     * writes the row and caches the node.
     */
    private void createNewNode(Connection conn, InternalHistoricalNode node) throws SQLException {
        node.setId(UUID.randomUUID());
        node.setCreatedTime(Instant.now());
        insertNode(conn, node);
    }

    private void retireExistingNode(
        Connection conn,
        InternalHistoricalNode node,
        UUID existingId
    ) throws SQLException {
        node.setId(existingId);
        node.setRetiredTime(null);
        // The created time is read before the UPDATE below. The UPDATE sets retired to NULL, after
        // which this query's retired IS NOT NULL condition would no longer match the row.
        node.setCreatedTime(Instant.ofEpochMilli(toLong(runPrepScalarQuery(
            conn,
            "SELECT created FROM tagdetails WHERE tagid=? AND tagpath=? AND retired IS NOT NULL ORDER BY id DESC",
            existingId.toString(),
            node.getPath().toString()
        ))));
        // Only the newest matching row (max id) is reactivated. Clearing syncid keeps
        // syncTagRetirements from reporting that row as retired for its old sync id. A null data
        // type is stored as Float8's integer code.
        runPrepUpdateQuery(
            conn,
            "UPDATE tagdetails SET retired=null,syncid=null,datatype=? WHERE id=(SELECT max(id) FROM tagdetails WHERE tagid=? AND tagpath=? AND retired IS NOT NULL)",
            Objects.requireNonNullElse(node.getDataType(), DataType.Float8).getIntValue(),
            existingId.toString(),
            node.getPath().toString()
        );
        nodeTree.put(node.getPath(), node);
    }

    protected void insertNode(Connection c, InternalHistoricalNode node) throws SQLException {
        // Metadata is stored as PropertySet JSON, or SQL NULL when the node has none. Likewise the
        // retired column is NULL for an active node, and a missing data type is written as Float8.
        String metadataString = node.getMetadata()
            .map(m -> METADATA_GSON.toJson(m.value(), PropertySet.class))
            .orElse(null);

        runPrepUpdateQuery(
            c,
            "INSERT INTO tagdetails(tagid, tagpath, created, retired, datatype, metadata) VALUES(?,?,?,?,?,?)",
            node.getId().toString(),
            node.getPath().toString(),
            node.getCreatedTime().toEpochMilli(),
            node.getRetiredTime().map(Instant::toEpochMilli).orElse(null),
            Objects.requireNonNullElse(node.getDataType(), DataType.Float8).getIntValue(),
            metadataString
        );

        // put replaces any cached node at the same path, so after a retire-and-insert the tree
        // holds the new node.
        nodeTree.put(node.getPath(), node);
    }

    /**
     * Sets the retired time on every tagdetails row that carries this node's tag id, not only the
     * newest one.
     */
    protected void retireNode(
        Connection c,
        InternalHistoricalNode node,
        Instant retiredTime
    ) throws SQLException {
        runPrepUpdateQuery(
            c,
            "UPDATE tagdetails SET retired=? WHERE tagid=?",
            retiredTime.toEpochMilli(),
            node.getId().toString()
        );
    }

    protected void retireAndInsertNode(
        Connection c,
        InternalHistoricalNode node,
        Instant existingRetiredTime
    ) throws SQLException {
        // The retire runs before the insert, so its UPDATE touches only rows that already existed
        // and the newly inserted row stays active with a NULL retired column.
        retireNode(c, node, existingRetiredTime);
        insertNode(c, node);
    }

    public void loadNodeCacheTree() throws SQLException {
        // The tree is cleared before dbLock is taken. If loading fails, the tree stays empty until
        // the next successful load.
        nodeTree.clear();

        try (
            DBLockClosable ignored = lockDB();
            Connection connection = getConnection()
        ) {
            loadNodes(connection);
        }

        logger.tracef("Loaded %s nodes into cache", nodeTree.size());
    }

    private void loadNodes(Connection connection) throws SQLException {
        // Only rows with a NULL retired column are active nodes, so retired history is not cached
        // here.
        try (
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(
                "SELECT tagid, tagpath, datatype, created, retired, metadata " +
                    "FROM tagdetails " +
                    "WHERE retired IS NULL"
            )
        ) {
            while (rs.next()) {
                processTagRow(rs);
            }
        }
    }

    /**
     * Rows whose path string does not parse are skipped with a warning rather than failing the
     * whole load. The integer datatype column is mapped back through DataType.getTypeForValue, and
     * the interpolation mode is taken from the stored metadata.
     */
    private void processTagRow(ResultSet rs) throws SQLException {
        UUID nodeId = UUID.fromString(rs.getString("tagid"));
        String strPath = rs.getString("tagpath");
        QualifiedPath path = PathUtils.stringToQualifiedPath(strPath);
        DataType dataType = DataType.getTypeForValue(rs.getInt("datatype"));

        if (path == null) {
            logger.warnf("Failed to load record into cache due to invalid source: %s", strPath);
            return;
        }

        InternalHistoricalNode node = new InternalHistoricalNode(nodeId, path);
        node.setDataType(dataType);
        node.setCreatedTime(Instant.ofEpochMilli(rs.getLong("created")));

        MetadataPoint metadata = createMetadata(rs, path, node.getCreatedTime());
        node.setMetadata(metadata);
        addInterpolationModeToNode(node, metadata);

        nodeTree.put(path, node);
    }

    /**
     * Returns null when the metadata column is NULL or its JSON fails to parse, so a bad row costs
     * only its metadata. The metadata point is stamped with the node's created time. The metadata
     * query also calls this, so its result set must include a column named metadata.
     */
    private MetadataPoint createMetadata(
        ResultSet rs,
        QualifiedPath path,
        Instant createdTime
    ) throws SQLException {
        String metadataJson = rs.getString("metadata");
        if (metadataJson == null) {
            return null;
        }

        PropertySet metadataSet = parseMetadataJson(metadataJson);
        return metadataSet == null
            ? null
            : MetadataPoint.builder()
                .timestamp(createdTime)
                .source(path)
                .values(metadataSet)
                .build();
    }

    private PropertySet parseMetadataJson(String metadataJson) {
        try {
            // Only JsonSyntaxException is caught and turned into null. Any other exception from
            // fromJson propagates to the caller.
            return METADATA_GSON.fromJson(metadataJson, PropertySet.class);
        } catch (JsonSyntaxException e) {
            logger.warnf("Failed to parse metadata JSON: %s", metadataJson, e);
            return null;
        }
    }

    private void addInterpolationModeToNode(
        InternalHistoricalNode node,
        MetadataPoint metadata
    ) {
        // Does nothing when there is no metadata. Otherwise the HistoricalDeadbandStyle value, if
        // present, becomes the node's interpolation mode. Only Analog_Compressed nodes later get
        // post values and realtime reads in raw queries.
        Optional.ofNullable(metadata)
            .map(MetadataPoint::value)
            .map(data -> data.getOrDefault(TagHistoryProps.HistoricalDeadbandStyle))
            .ifPresent(node::setInterpolationMode);
    }

    /**
     * Runs maintenance tasks on the database, including TTL and max points maintenance.
     * @param connection a connection to the database or null, which will obtain one on its own
     */
    public void executeMaintenance(@Nullable Connection connection) {

        // Throttled by isMaintenanceNeeded. A connection passed in by the caller is used and left
        // open; otherwise one is opened and closed here. The TTL and max-points steps catch their
        // own errors, so the catch below mostly covers failing to get a connection.
        // lastMaintenanceNano is updated even after a failure, so the next attempt waits a full
        // interval.
        if(!isMaintenanceNeeded()) {
            logger.trace("Skipping maintenance, too soon.");
            return;
        }
        long start = System.currentTimeMillis();
        logger.trace("Starting maintenance...");
        Connection c = null;
        // Takes dbLock even when the caller already holds it, as insertTag does while a store
        // runs; the reentrant lock allows this.
        try (DBLockClosable ignored = lockDB()) {
            c = connection == null ? getConnection() : connection;
            executeTimeToLiveMaintenance(c);
            executeMaxPointsMaintenance(c);
        } catch (Exception e) {
            logger.errorf("Error obtaining connection for maintenance tasks", e);
        } finally {
            if(connection == null) {
                DBUtilities.close(c);
            }
        }
        logger.debugf("Maintenance completed in '%s'", formatDurationSince(start));

        lastMaintenanceNano = System.nanoTime();
    }

    /**
     * Calculates if maintenance is due based on the last maintenance time
     * and configured maintenance interval
     * @return true if maintenance is needed, false otherwise
     */
    private boolean isMaintenanceNeeded() {
        long maxMaintenanceMs = properties.getNonNull(
            InternalHistorianKnownProps.MAX_MAINTENANCE_MS,
            InternalHistorianKnownProps.DEFAULT_MAX_MAINTENANCE_MS
        );
        // Example: an interval of 60,000 ms is 60,000,000,000 ns, so maintenance is due once at
        // least that many nanoseconds have passed since lastMaintenanceNano.
        return TimeUnit.MILLISECONDS.toNanos(maxMaintenanceMs) <= (System.nanoTime() - lastMaintenanceNano);
    }

    /**
     * Prunes data points, retired nodes and annotations that are older than the configured TTL.
     *
     * @param connection a connection to the database
     */
    private void executeTimeToLiveMaintenance(Connection connection) {
        long ttl = properties.getNonNull(InternalHistorianKnownProps.TIME_TO_LIVE_MILLIS, InternalHistorianKnownProps.DEFAULT_TTL_MS);
        //no TTL configured, skip maintenance
        if (ttl <= 0) {
            return;
        }
        try {
            // Example: a TTL of 3,600,000 ms with a current time of 10,000,000 gives a cutoff of
            // 6,400,000. tagdata rows stamped below it, tagdetails rows retired below it, and
            // annotations starting below it are deleted. Active nodes have a NULL retired column,
            // and retired<? is never true for NULL, so they are kept.
            long cutoffTime = System.currentTimeMillis() - ttl;
            int affectedTagData = runPrepUpdateQuery(
                connection,
                "DELETE FROM tagdata WHERE t_stamp<?",
                cutoffTime
            );
            int affectedTagDetails = runPrepUpdateQuery(
                connection,
                "DELETE FROM tagdetails WHERE retired<?",
                cutoffTime
            );
            int affectedAnnotations = runPrepUpdateQuery(
                connection,
                "DELETE FROM annotations WHERE rangestart<?",
                cutoffTime
            );
            logger.debugf("TTL maintenance completed successfully. Affected node data points: %d. Affected retired nodes: %d. Affected annotations: %d.",
                affectedTagData,
                affectedTagDetails,
                affectedAnnotations
            );
            // Only tagdata deletions change the cached total, because the cache counts tagdata
            // rows alone.
            if (affectedTagData > 0) {
                updateCountCache(affectedTagData);
            }
        } catch (Exception e) {
            logger.errorf("Error executing TTL maintenance. TTL: %d", ttl, e);
            // Set the cache flag on error
            queryTotalCount = true;
        }
    }

    /**
     * Prunes the oldest data points when the total number of data points exceeds
     * the maximum configured limit.
     * @param connection a connection to the database
     */
    private void executeMaxPointsMaintenance(Connection connection) {
        long maxPoints = properties.getNonNull(InternalHistorianKnownProps.MAX_POINTS, InternalHistorianKnownProps.DEFAULT_MAX_POINTS);
        //no max points configured, skip maintenance
        if(maxPoints <= 0) {
            return;
        }
        try {
            Long minTS = getMinTimestampForMaxPoints(connection, maxPoints);
            // Null means the table is empty, and non-positive minimums are skipped as well.
            // Example with max points 3 and stamps 10, 20, 30, 40, 50: the newest three are 30, 40
            // and 50, their minimum is 30, and the delete removes rows below 29, which are 10 and
            // 20. A row stamped exactly 29, or extra rows tied at 30, would stay.
            if (minTS != null && minTS > 0) {
                int affected = runPrepUpdateQuery(
                    connection,
                    "DELETE FROM tagdata WHERE t_stamp<?",
                    minTS - 1
                );
                logger.debugf("Max datapoint maintenance completed successfully. Affected: %d", affected);
                if(affected > 0) {
                    updateCountCache(affected);
                }
            }
        } catch (Exception e) {
            logger.errorf("Error executing max datapoint maintenance. Max points: %d", maxPoints, e);
            // Set the cache flag on error
            queryTotalCount = true;
        }
    }

    /**
     * Retrieves the minimum timestamp for the N most recent data points, where N is max points
     * @param connection a connection to the database
     * @param maxPoints maximum number of data points
     * @return timestamp or null
     * @throws SQLException
     */
    private Long getMinTimestampForMaxPoints(Connection connection, long maxPoints) throws SQLException {
        // maxPoints is formatted into the SQL text with %d as a long rather than bound as a
        // parameter. The inner query keeps the maxPoints newest stamps, and the outer min gives
        // the oldest stamp still allowed.
        String query = "SELECT min(t_stamp) FROM (SELECT t_stamp FROM tagdata ORDER BY t_stamp DESC LIMIT %d)".formatted(maxPoints);
        return (Long) coerceNullSafe(runPrepScalarQuery(connection, query),Long.class);
    }

    /**
     * Updates the total count cache if queryTotalCount is false
     * @param affectedCount The number of rows deleted
     */
    public void updateCountCache(int affectedCount) {
        // While a recount is pending, the next count(*) already reflects the deletions, so the
        // cache is left alone.
        if (!queryTotalCount) {
            totalCountCache -= affectedCount;
        }
    }

    protected void initializeSync() throws SQLException {
        try (
            DBLockClosable ignored = lockDB();
            Connection c = getConnection()
        ) {
            // The current sync id is the highest syncid found in tagdata, tagdetails and
            // annotations together.
            int currSyncId=
                NumberUtils.max(
                    toInteger(runScalarQuery(c, "SELECT max(syncid) FROM tagdata")),
                    toInteger(runScalarQuery(c, "SELECT max(syncid) FROM tagdetails")),
                    toInteger(runScalarQuery(c, "SELECT max(syncid) FROM annotations"))
                );

            // A nonzero maximum moves the counter one past it; for example, a highest stored
            // syncid of 41 gives 42. The syncable is started only after this, so it never sees a
            // counter that has not been seeded.
            storageSyncId = toBool(currSyncId) ? currSyncId + 1 : currSyncId;
        }

        logger.debugf("Sync initialized, current storage id = %d", storageSyncId);
        if (historianSyncable != null) {
            historianSyncable.startup();
        }
    }

    /**
     * Rebuilds the tag data stamped with one sync id as history sets grouped by system and
     * provider. Each set holds at most one value per path: when a path repeats within the current
     * group, the current set is emitted and a new one begins. Example for one provider with rows
     * A1, B1, A2: the sets are {A1, B1} and {A2}. On any exception the error is logged and the
     * sets collected so far are returned.
     */
    public List<TagGroupHistorySet> syncHistorySets(long syncId) {
        // Parsed qualified path and tag path for a stored path string
        record ResolvedPathHolder(QualifiedPath qualifiedPath, TagPath tagPath) { }

        long start = System.currentTimeMillis();
        ArrayList<TagGroupHistorySet> historySets = new ArrayList<>();
        int dataPoints = 0;
        long querySyncId = syncId;
        try (
            DBLockClosable ignored = lockDB();
            Connection c = getConnection()
        ) {
            Object o = runPrepScalarQuery(
                c,
                "SELECT syncid FROM tagdata WHERE syncid=?",
                syncId
            );
            // If no tagdata row carries exactly this sync id, an empty list is returned without
            // running the join.
            if (o == null) {
                logger.debugf("No valid tag data found for requested sync id. Requested: %d, Current: %d", syncId, storageSyncId);
                return Collections.emptyList();
            }
            querySyncId = toLong(o);

            try (PreparedStatement ps = c.prepareStatement(
                "SELECT DISTINCT d.tagid, d.numvalue, d.strvalue, d.quality, d.t_stamp, t.tagpath FROM tagdata d JOIN tagdetails t ON t.tagid=d.tagid WHERE d.syncid=?"
            )) {

                ps.setLong(1, querySyncId);
                //Caches
                try (ResultSet rs = ps.executeQuery()) {
                    HashMap<String, ResolvedPathHolder> resolvedPaths = new HashMap<>();
                    HashMap<String, BasicTagGroupHistorySet> provSetMap = new HashMap<>();
                    HashMap<String, Set<String>> pathSetMap = new HashMap<>();
                    while (rs.next()) {
                        UUID nodeId = UUID.fromString(rs.getString("tagid"));
                        Object numValue = rs.getObject("numvalue");
                        String strValue = rs.getString("strvalue");
                        QualityCode qualityCode =  QualityCode.getQualityFromUserCode(rs.getInt("quality"));
                        Instant timestamp = Instant.ofEpochMilli(rs.getLong("t_stamp"));
                        String stringPath = rs.getString("tagpath");
                        //Build out the path and tag path and avoid re-doing that for each data point
                        ResolvedPathHolder pathHolder = resolvedPaths.computeIfAbsent(
                            stringPath,
                            k -> {
                                QualifiedPath qualifiedPath = QualifiedPath.parseSafe(k);
                                if (qualifiedPath == null) {
                                    throw new RuntimeException("Invalid path encountered when syncing tag data: " + k);
                                }
                                TagPath tagPath = QualifiedPathUtils.toTagPath(qualifiedPath);
                                if (tagPath == null) {
                                    throw new RuntimeException("Invalid tag path encountered when syncing tag data: " + k);
                                }

                                return new ResolvedPathHolder(qualifiedPath, tagPath);
                            }
                        );

                        // A path missing from the tree, for example one whose node is retired,
                        // gets a node cached here with the point's time as its created time and no
                        // data type. With no data type, the numeric column is used and the set is
                        // given the Float type class.
                        InternalHistoricalNode historicalNode = nodeTree.computeIfAbsent(pathHolder.qualifiedPath,
                            p -> {
                                InternalHistoricalNode node = new InternalHistoricalNode(nodeId, p);
                                node.setCreatedTime(timestamp);
                                return node;
                            }
                        );

                        DataType dataType = historicalNode.getDataType();

                        // Convert to text values as needed
                        Object value = DataType.Text != dataType && DataType.String != dataType ? numValue : strValue;

                        // If old path, key = sys_default_Test/Tag1
                        // If new path, key = default_Test/Tag1
                        // either of which would be identified by the tagpath being present in a map keyed off provider system+source+sysname
                        // IF tag path is present, then it indicates we've already got a set for the current path, and we can
                        // treat it as a new qty set of 1
                        String systemName = StringUtils.defaultString(pathHolder.tagPath.getSystem());
                        // System and provider default to empty strings when the tag path has none,
                        // so a missing part still yields a stable group key.
                        String providerName = StringUtils.defaultString(pathHolder.tagPath.getSource());
                        //Include provider/system here so that if we have a case of providers switching, we still have the times in the
                        //correct order
                        String stringProviderKey = (systemName + "_" + providerName).toLowerCase();
                        String stringPathKey = stringPath.toLowerCase();
                        // Keys and paths are lowercased, so paths that differ only in case land in
                        // the same group and count as the same path when checking for repeats.
                        BasicTagGroupHistorySet historySet = provSetMap.computeIfAbsent(stringProviderKey, k -> new BasicTagGroupHistorySet(systemName, providerName, "_exempt_", 0));
                        Set<String> pathSet = pathSetMap.computeIfAbsent(stringProviderKey, k -> new HashSet<>());
                        //If the path is present, then we have to reset the set
                        if (pathSet.contains(stringPathKey)) {
                            //Only add if > 0
                            if (historySet.getDataCount() > 0) {
                                historySets.add(historySet);
                            }
                            historySet = new BasicTagGroupHistorySet(systemName, providerName, "_exempt_", 0);
                            provSetMap.put(stringProviderKey, historySet);
                            pathSet.clear();
                        }
                        pathSet.add(stringPathKey);
                        historySet.add(
                            new PackedHistoricalQualifiedValue(
                                pathHolder.tagPath,
                                dataType == null ? DataTypeClass.Float : dataType.getTypeClass(),
                                historicalNode.getInterpolationMode(),
                                TimestampSource.Value,
                                new BasicQualifiedValue(
                                    value,
                                    qualityCode,
                                    Date.from(timestamp)
                                )
                            )
                        );
                        dataPoints++;
                    }

                    // After the last row, every group's current set that holds points is added,
                    // following the sets already emitted because of repeated paths.
                    provSetMap.values().forEach(s -> { if (s.getDataCount() > 0) { historySets.add(s); }});
                }
            }

        } catch (Exception e) {
            logger.error("Unable to retrieve tag data for syncing", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debugf("%d tag data points to be synced for id '%d', loaded in %s", dataPoints, querySyncId,
                formatDurationSince(start));
        }
        return historySets;
    }

    /**
     * Converts the annotations stamped with one sync id into Annotation objects for the remote
     * side. An empty AnnotationPersistentData is returned when no annotation has that id, and also
     * after an error.
     */
    public AnnotationPersistentData syncAnnotations(long syncId) {
        long start = System.currentTimeMillis();
        long querySyncId = syncId;
        AnnotationPersistentData annotations = new AnnotationPersistentData();
        try (
            DBLockClosable ignored = lockDB();
            Connection c = getConnection()
        ) {
            Object o = runPrepScalarQuery(
                c,
                "SELECT syncid FROM annotations WHERE syncid=?",
                syncId
            );
            if (o == null) {
                logger.debugf("No annotations found for requested sync id. Requested: %d, Current: %d", syncId, storageSyncId);
                return annotations;
            }

            querySyncId = toLong(o);
            try (PreparedStatement ps = c.prepareStatement(
                "SELECT a.annotationid, b.tagpath, a.deleted, a.type, a.rangestart, a.rangeend, a.data " +
                "FROM annotations a INNER JOIN tagdetails b ON a.tagid=b.tagid WHERE a.syncid=?")
            ) {

                ps.setLong(1, querySyncId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Columns are read in select order through j: annotationid, tagpath,
                        // deleted, then type, rangestart, rangeend and data. j restarts at 1 for
                        // each row.
                        int j = 1;
                        Annotation.Builder annotationBuilder = Annotation.newBuilder()
                            .storageId(rs.getString(j++));

                        QualifiedPath path = Objects.requireNonNull(QualifiedPath.parse(rs.getString(j++)), "path can't be null");
                        // The path is prefixed with a histprov component carrying this historian's
                        // name.
                        annotationBuilder.path(path.prepend("histprov", getName()));
                        // A deleted annotation carries only its storage id, path and the delete
                        // mark. Its type, range and data columns are not read.
                        if(rs.getBoolean(j++)) { //deleted
                            annotationBuilder.delete();
                        } else {
                            annotationBuilder.type(rs.getString(j++));
                            annotationBuilder.start(                    //range start
                                new java.util.Date(
                                    rs.getLong(j++)
                                )
                            );
                            annotationBuilder.end(                     //range end
                                rs.getObject(j) == null ? null :
                                    new java.util.Date(
                                    rs.getLong(j)
                                )
                            );
                            j++;
                            annotationBuilder.data(rs.getString(j));
                        }

                        annotations.add(
                            annotationBuilder.build()
                        );
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unable to retrieve annotations for syncing", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debugf(
                "%d annotations to be synced for id '%s', loaded in %s",
                annotations.size(),
                querySyncId,
                formatDurationSince(start)
            );
        }
        return annotations;
    }

    /**
     * Collects the tag paths retired under one sync id. The existence check accepts any tagdetails
     * row with that id, but the main query keeps only rows with a retired time. Paths are
     * deduplicated by their string form.
     */
    public TagRetirementList syncTagRetirements(long syncId) {
        long start = System.currentTimeMillis();
        long querySyncId = syncId;
        TagRetirementList retiredTags = new TagRetirementList("");
        try (
            DBLockClosable ignored = lockDB();
            Connection c = getConnection()
        ) {

            Object o = runPrepScalarQuery(
                c,
                "SELECT syncid FROM tagdetails WHERE syncid=?",
                syncId
            );

            if (o == null) {
                logger.debugf("No retired tags found for requested sync id. Requested: %d, Current: %d", syncId, storageSyncId);
                return retiredTags;
            }
            querySyncId = toLong(o);

            try (PreparedStatement ps = c.prepareStatement("SELECT tagpath FROM tagdetails WHERE syncid=? AND retired IS NOT NULL")) {
                ps.setLong(1, querySyncId);

                HashMap<String, TagPath> retiredPathsCache = new HashMap<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String stringPath = rs.getString(1);
                        // A path string that fails to parse throws and ends the batch in the outer
                        // catch, which returns whatever retirements were already added, normally
                        // none.
                        retiredPathsCache.computeIfAbsent(
                            stringPath,
                            k -> {
                                QualifiedPath qualifiedPath = QualifiedPath.parseSafe(k);

                                if (qualifiedPath == null) {
                                    throw new RuntimeException(
                                        "Invalid path encountered when syncing retired tags: " + k
                                    );
                                }
                                return QualifiedPathUtils.toTagPath(qualifiedPath);
                            }
                        );
                    }
                }

                retiredTags.addAll(retiredPathsCache.values());
            }
        } catch (Exception e) {
            logger.error("Unable to retrieve retired tags for syncing", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debugf(
                "%d retired tags to be synced for id '%d', loaded in %s",
                retiredTags.size(),
                querySyncId,
                formatDurationSince(start)
            );
        }
        return retiredTags;
    }


    /**
     * The log prints the value before the increment and the method returns the value after it.
     * Example: a counter at 42 logs 42, becomes 43 and returns 43.
     */
    private int incrementAndGetStorageSyncId() {
        synchronized (syncDataLock) {
            logger.debugf("Sync id incremented: %d", storageSyncId++);
            return storageSyncId;
        }
    }

    /**
     * Starts at -1 and keeps its last value when a count fails. SqliteStorageSession.close also
     * adds its submitted point total to it.
     */
    private int lastSyncedIdCount = -1;

    private int getSyncableCount(long syncId) {
        try (
            DBLockClosable ignored = lockDB();
            Connection c = getConnection()
        ) {
            // Sums the distinct sync ids at or above syncId in each table, so an id used in two
            // tables counts twice. Example for syncId 5 with tagdata ids {5, 6} and annotation ids
            // {6}: 2 + 0 + 1 = 3.
            lastSyncedIdCount =
                toInteger(runPrepScalarQuery(c, "SELECT count(DISTINCT syncid) FROM tagdata where syncid>=?", syncId)) +
                    toInteger(runPrepScalarQuery(c, "SELECT count(DISTINCT syncid) FROM tagdetails where syncid>=?", syncId)) +
                    toInteger(runPrepScalarQuery(c, "SELECT count(DISTINCT syncid) FROM annotations where syncid>=?", syncId));
        } catch (Exception e) {
            logger.error("Error getting syncable data count.", e);
        }
        return lastSyncedIdCount;
    }

    /**
     * The file lives under the module's transient directory, in a subfolder named after the
     * lowercased extension type id, with the sanitized historian name as its file name.
     */
    public Path getFilePath() {
        String sanitized = sanitizeFileName(getName());
        return context.getSystemManager()
            .getModuleTransientDir("com.garvozo.historian")
            .resolve(InternalHistorianExtensionPoint.INSTANCE.typeId().toLowerCase(Locale.ROOT))
            .resolve(sanitized);
    }

    /**
     * Example: a name of My Hist/A becomes my_hist_a.idb. A name already ending in .IDB is
     * lowercased first and so gets no second extension.
     */
    private String sanitizeFileName(@Nonnull String fileName) {
        //replace whitespace and path separators with underscores, lowercase, and ensure the .idb extension
          String newName = fileName.replaceAll("[\\s/\\\\]", "_").toLowerCase();
          if(!newName.endsWith(".idb")) {
              newName += ".idb";
          }
          return newName;
    }

    @Override
    public List<TagHistoryData> getSyncData(long syncId) {
        // History sets come first, followed by the annotations and then the retirements for the
        // same sync id. An empty annotation or retirement container is left out.
        List<TagGroupHistorySet> historySets = syncHistorySets(syncId);
        List<TagHistoryData> tagHistoryData = new ArrayList<>(historySets);
        AnnotationPersistentData annotations = syncAnnotations(syncId);
        if (!annotations.isEmpty()) {
            tagHistoryData.add(annotations);
        }
        TagRetirementList retiredTags = syncTagRetirements(syncId);
        if (!retiredTags.isEmpty()) {
            tagHistoryData.add(retiredTags);
        }
        return tagHistoryData;
    }

    @Override
    public int getAvailableCount(long syncId) {
        return getSyncableCount(syncId);
    }

    /**
     * Must come from lockDB so each unlock matches one lock. Closing one on a thread that does not
     * hold dbLock makes ReentrantLock throw IllegalMonitorStateException.
     */
    protected class DBLockClosable implements AutoCloseable {
        @Override
        public void close() {
            dbLock.unlock();
        }
    }

    /**
     * Serves one doStoreAtomic call: init opens a connection with auto-commit off, store queues
     * each point into a numeric or a string insert batch, and close flushes, commits and builds
     * the result that getResult returns. A point moves from batchedData to pendingData when its
     * batch executes, or to failedData when its batch or its own handling fails.
     */
    private class SqliteStorageSession
        implements AutoCloseable {

        private final List<AtomicPoint<?>> pendingData = new ArrayList<>();
        private final List<AtomicPoint<?>> failedData = new ArrayList<>();
        private final List<AtomicPoint<?>> batchedData = new ArrayList<>();
        private final long start = System.currentTimeMillis();

        private Connection c;
        private PreparedStatement insertNumericStatement = null, insertStringStatement = null;
        private int numCount = 0, strCount = 0;
        private int batchSize, submittedBatches = 0, submittedPoints = 0;
        /**
         * Shadows the outer counter. Every row written by this session is stamped with the id
         * taken when the session was created. After a commit, close advances the shared counter
         * again.
         */
        private long storageSyncId = InternalHistorian.this.incrementAndGetStorageSyncId();
        /**
         * Stays null until close runs, so getResult throws if it is called before the session is
         * closed.
         */
        @Nullable
        private StorageResult<AtomicPoint<?>> result = null;


        public void init() throws SQLException {
            // The batch size defaults to 1,000 queued rows. Auto-commit is off, so rows become
            // durable at the commits in insertTag and close.
            batchSize = properties.getNonNull(InternalHistorianKnownProps.MAX_BATCH_SIZE, 1_000);
            c = InternalHistorian.this.getConnection();
            c.setAutoCommit(false);
            logger.tracef("Initialized storage session with batch size '%d'", batchSize);
        }

        public void store(AtomicPoint<?> dataPoint) {
            try {
                // The data type comes from the runtime class of the value, and a null value gives
                // a null type. getOrCreateTag then makes sure the node's data type equals it.
                QualifiedPath path = transformPath(dataPoint.source());
                Object value = dataPoint.value();
                int quality = dataPoint.quality().getUserCode();
                Instant timestamp = dataPoint.timestamp();

                DataType dataType = value == null
                    ? null
                    : DataType.getTypeForClass(value.getClass());

                InternalHistoricalNode node = getOrCreateTag(path,
                    dataType, timestamp
                );

                storeValue(node, value, quality, timestamp.toEpochMilli());

                batchedData.add(dataPoint);
                maybeExecuteBatch();
            } catch (Exception e) {
                logger.errorf("Error storing data point: %s", dataPoint, e);
                // Any exception is confined to this point: it is logged, recorded as failed, and
                // the remaining points in the call are still stored.
                failedData.add(dataPoint);
            }
        }

        private InternalHistoricalNode getOrCreateTag(
            QualifiedPath path,
            DataType dataType,
            Instant timestamp
        )
            throws SQLException {

            // Data stamped before a system rename is mapped to the current system name
            String sys = path.getPathComponent("sys");
            // systemNameMap holds each former system name with the instant it stopped being
            // current. Example: after a rename from A to B at time 100, a late point stamped 90
            // under sys A is stored under sys B, while one stamped 110 keeps sys A.
            if (sys != null) {
                Instant systemNameValidUntil = systemNameMap.get(sys);
                if (systemNameValidUntil != null && timestamp.isBefore(systemNameValidUntil)) {
                    path = path.replace("sys", currentSystemName);
                }
            }

            InternalHistoricalNode node = nodeTree.get(path);

            // No cached node means a new or reactivated node is written through insertTag. A data
            // type that differs from the node's, including null against non-null, retires the node
            // and replaces it; for example, a Float8 node that receives an Int4 value gets a new
            // Int4 row.
            if (node == null) {
                logger.tracef("Path not found for '%s'. Creating new node.", path);
                return insertTag(path, dataType);
            } else if (node.getDataType() != dataType) {
                logger.tracef(
                    "Datatype mismatch for data point snapshot%s. Creating new node for datatype: %s -> %s.",
                    path,
                    node.getDataType(),
                    dataType
                );
                return createAndInsertNewTag(node, dataType, timestamp);
            }

            return node;
        }

        private InternalHistoricalNode createAndInsertNewTag(
            InternalHistoricalNode oldTag,
            DataType newDataType,
            Instant timestamp
        ) throws SQLException {

            // The replacement copies the old node, takes the incoming data type, and uses the
            // point's timestamp as its created time. The old rows are retired at the current
            // wall-clock time instead.
            InternalHistoricalNode newTag = new InternalHistoricalNode(oldTag);
            newTag.setDataType(newDataType);
            newTag.setCreatedTime(timestamp);

            retireAndInsertNode(
                c,
                newTag,
                Instant.now()
            );

            return newTag;
        }

        private void storeValue(
            InternalHistoricalNode node,
            Object value,
            int quality,
            long timestamp
        ) throws SQLException {

            value = prepareValue(node, value);

            // A null data type goes to numvalue. Numeric, Boolean and DateTime types use numvalue
            // and every other type uses strvalue, the same split loadDataPointsFromRS applies on
            // read.
            if (node.getDataType() == null || isSQLiteNumeric(node.getDataType())) {
                storeNumericValue(node, value, quality, timestamp);
            } else {
                storeStringValue(node, value, quality, timestamp);
            }
        }

        private Object prepareValue(InternalHistoricalNode node, Object value) {
            // The Boolean cast holds because getOrCreateTag returned a node whose type matches the
            // value's class. true is stored as 1 and false as 0, and a DateTime is stored as epoch
            // milliseconds.
            if (node.getDataType() == DataType.Boolean && value != null) {
                return (Boolean) value ? 1 : 0;
            } else if (node.getDataType() == DataType.DateTime && value != null) {
                return toDate(value).getTime();
            }
            return value;
        }

        private void storeNumericValue(
            InternalHistoricalNode node,
            Object value,
            int quality,
            long timestamp
        ) throws SQLException {
            // Each statement is prepared on first use and then reused for every batch in the
            // session. close releases both.
            if (insertNumericStatement == null) {
                insertNumericStatement = c.prepareStatement("INSERT INTO tagdata(tagid, numvalue, quality, t_stamp, syncid) VALUES(?, ?, ?, ?, ?)");
            }
            addBatch(insertNumericStatement, node, value, quality, timestamp);
            numCount++;
        }

        private void storeStringValue(
            InternalHistoricalNode node,
            Object value,
            int quality,
            long timestamp
        )
            throws SQLException {
            if (insertStringStatement == null) {
                insertStringStatement = c.prepareStatement("INSERT INTO tagdata(tagid, strvalue, quality, t_stamp, syncid) VALUES(?, ?, ?, ?, ?)");
            }
            addBatch(insertStringStatement, node, value, quality, timestamp);
            strCount++;
        }

        private void maybeExecuteBatch() {
            // The threshold counts numeric and string rows together. Example with a batch size of
            // 1,000: 600 numeric plus 400 string queued rows flush both statements.
            if (numCount + strCount >= batchSize) {
                logger.tracef("Executing batch of %d values", numCount + strCount);
                submittedPoints += executeBatch();
            }
        }

        protected InternalHistoricalNode insertTag(
            QualifiedPath path,
            @Nullable DataType dataType
        ) throws SQLException {
            try{
                // Queued rows are flushed before the node row is written, so the commit below also
                // makes them durable.
                submittedPoints += executeBatch(); //flush
                InternalHistoricalNode node = createOrResetNode(c, path, dataType);
                c.commit();
                return node;
            } finally {
                // Maintenance runs in finally, even when node creation fails, on this session's
                // connection and while the caller still holds dbLock.
                executeMaintenance(c);
            }
        }

        private boolean isSQLiteNumeric(@Nonnull DataType type) {
            return type.isNumeric() || DataType.Boolean == type || DataType.DateTime == type;
        }

        /**
         * Bind order (tag id, value, quality, timestamp, syncid) matches the column order of both
         * the numeric and the string INSERT statements.
         */
        private void addBatch(
            @Nonnull PreparedStatement p,
            @Nonnull InternalHistoricalNode t,
            @Nullable Object value,
            int quality,
            long timestamp
        ) throws SQLException {
            int j = 1;
            p.setObject(j++, t.getId());
            p.setObject(j++, value);
            p.setObject(j++, quality);
            p.setObject(j++, timestamp);
            p.setObject(j, storageSyncId);
            p.addBatch();
            if(logger.isTraceEnabled()) {
                logger.tracef("Added batch for node '%s' with {value: %s, quality: %d, timestamp: %d, syncId: %d}", t.getPath(), value, quality, timestamp, storageSyncId);
            }
        }

        /**
         * Returns the number of rows queued since the last flush rather than the driver's update
         * counts. On an exception, every point queued since then is moved to failedData. The
         * counters and batchedData are reset in both cases.
         */
        protected int executeBatch() {
            int changed = 0;
            try {
                if (insertNumericStatement !=null && numCount > 0 ) {
                    insertNumericStatement.executeBatch();
                    submittedBatches++;
                }

                if (insertStringStatement !=null && strCount > 0) {
                    insertStringStatement.executeBatch();
                    submittedBatches++;
                }
                changed = numCount + strCount;
                logger.tracef("Added batch of %d values", numCount + strCount);
                pendingData.addAll(batchedData);
            } catch (Exception e) {
                logger.tracef("Error commiting batch of %d values", numCount + strCount);
                failedData.addAll(batchedData);
            } finally {
                numCount = strCount = 0;
                batchedData.clear();
            }
            return changed;
        }

        @Override
        public void close() {
            try {
                submittedPoints += executeBatch();
                // The commit happens only if at least one batch executed, and only then is the
                // shared sync id advanced.
                if (submittedBatches > 0) {
                    c.commit();
                    storageSyncId = incrementAndGetStorageSyncId();
                }
                // The counter totals are updated under dbLock. doStoreAtomic releases its own lock
                // before closing the session, so the lock has to be taken again here.
                try (DBLockClosable ignored = lockDB()) {
                    lastSyncedIdCount += submittedPoints;
                    totalCountCache += submittedPoints;
                }
                result = StorageResult.of(pendingData, failedData);
            } catch (SQLException e) {
                logger.error("Error storing data", e);
                result = StorageResult.exception(e, failedData);
            } finally {
                DBUtilities.close(insertNumericStatement);
                DBUtilities.close(insertStringStatement);
                DBUtilities.close(c);
            }
            logger.debugf(
                "Submitted %d points across %d batches in %s",
                submittedPoints,
                submittedBatches,
                formatDurationSince(start)
            );
            // Runs after the connection is closed, so maintenance opens and closes its own
            // connection.
            executeMaintenance(null);
        }

        @NotNull
        public StorageResult<AtomicPoint<?>> getResult() {
            return Objects.requireNonNull(result);
        }
    }

    /**
     * Hands each query kind to a short-lived executor that resolves the request's keys to tag ids
     * through nodeTree before running SQL. Browsing keeps its state in BrowseExecutor so that a
     * paged browse can resume.
     */
    private class SqliteQueryEngine
        extends AbstractQueryEngine {

        private SqliteQueryEngine() {
            super(
                InternalHistorian.this.context,
                InternalHistorian.this.historianName,
                InternalHistorian.this.logger.createSubLogger(QueryEngine.class),
                InternalHistorian.this.getPathAdapter()
            );
        }

        @Override
        protected boolean isEngineUnavailable() {
            // The query engine reports itself unavailable whenever the historian status is
            // anything other than AVAILABLE.
            return ProfileStatus.ERRORED.equals(InternalHistorian.this.getStatus());
        }

        @Override
        protected Optional<Integer> doQueryRaw(
            RawQueryOptions options,
            RawPointProcessor processor
        ) {
            RawPointQueryExecutor executor = new RawPointQueryExecutor(options, processor);
            return executor.execute();
        }

        @Override
        protected void doBrowse(
            QualifiedPath root,
            BrowseFilter filter,
            BrowsePublisher results
        ) {
            logger.debugf("Browsing historian. {Root: %s, Filter: %s}", root, filter);

            String continuationPoint = filter.getContinuationPoint();
            // A continuation id that is unknown or has expired from the cache returns null, and
            // browsing then starts again from root.
            BrowseExecutor browseExecutor = continuationPoint == null
                ? null
                : BrowseExecutor.resumeFromContinuation(continuationPoint, filter, results);

            if (browseExecutor == null) {
                browseExecutor = new BrowseExecutor(root, filter, results, logger);
            }

            browseExecutor.execute();
        }

        @Override
        protected Optional<Integer> doQueryMetadata(
            MetadataQueryOptions options,
            MetadataPointProcessor processor
        ) {
            MetadataQueryExecutor executor = new MetadataQueryExecutor(options, processor);
            return executor.execute();
        }

        @Override
        protected Optional<Integer> doQueryAnnotations(
            AnnotationQueryOptions options,
            AnnotationPointProcessor processor
        ) {
            AnnotationQueryExecutor executor = new AnnotationQueryExecutor(options, processor);
            return executor.execute();
        }

        @Override
        protected Optional<InternalHistoricalNode> lookupNode(QualifiedPath source) {
            InternalHistoricalNode node = nodeTree.get(transformPath(source));
            return Optional.ofNullable(node);
        }

        @Override
        protected Map<QualifiedPath, InternalHistoricalNode> queryForHistoricalNodes(
            Set<QualifiedPath> sources,
            @Nullable TimeRange timeRange
        ) {
            // Always returns an empty map, whatever sources or range are passed.
            return Map.of();
        }

        /**
         * queryKeys maps a tag id to every request key resolved to it, so one row can answer
         * several keys. LinkedListMultimap keeps the keys in insertion order. queryId is the hex
         * form of the options hash and only tags log lines.
         */
        private class MetadataQueryExecutor {
            private final MetadataQueryOptions options;
            private final MetadataPointProcessor processor;
            private final Multimap<UUID, MetadataQueryKey> queryKeys;
            private final String queryId;

            private MetadataQueryExecutor(
                MetadataQueryOptions options,
                MetadataPointProcessor processor
            ) {
                this.options = options;
                this.processor = processor;
                this.queryId = Long.toHexString(options.hashCode());
                this.queryKeys = LinkedListMultimap.create();
            }

            private Optional<Integer> execute() {
                logger.debugf(
                    "(id=%s) Starting metadata query. filter=%s, keys=%s.",
                    queryId,
                    options,
                    options.getQueryKeys()
                );

                initializeQueryKeyMap();
                // If no key resolved, processor.onError receives Bad_NotFound and no SQL runs. The
                // not-found keys have already been sent to the processor through onInitialize.
                if (queryKeys.isEmpty()) {
                    logger.debugf(
                        "(id=%s) No node ids found for keys: %s",
                        queryId,
                        options.getQueryKeys()
                    );
                    processor.onError(QualityCode.Bad_NotFound);
                    return Optional.empty();
                }

                Optional<TimeRange> timeRange = options.getTimeRange();
                String queryType = timeRange.isEmpty() ? "Latest" : "Time-based";
                logger.debugf(
                    "(id=%s) %s metadata will be queried for %d keys.",
                    queryId,
                    queryType,
                    queryKeys.values().size()
                );

                try (DBLockClosable ignored = lockDB(); Connection connection = getConnection()) {
                    int count = executeQuery(connection, timeRange.orElse(null));
                    logger.debugf(
                        "(id=%s) %s metadata query finished with %d results",
                        queryId,
                        queryType,
                        count
                    );
                    processor.onComplete();
                    return Optional.of(count);
                } catch (IOException e) {
                    handleQueryError("Error parsing qualified source when creating metadata return.", e);
                } catch (SQLException e) {
                    handleQueryError(
                        "Error running %s metadata query.".formatted(queryType.toLowerCase()),
                        e
                    );
                }
                return Optional.empty();
            }

            private void initializeQueryKeyMap() {
                var contextBuilder = DefaultProcessingContext.<MetadataQueryKey, ComplexPointType>builder();

                // Lookups are made while holding the nodeTree monitor. Unresolved keys are marked
                // Bad_NotFound in the context, and the processor receives that context once,
                // before any point.
                synchronized (nodeTree) {
                    for (MetadataQueryKey key : options.getQueryKeys()) {
                        QualifiedPath originalPath = key.identifier();
                        QualifiedPath normalizedPath = transformPath(originalPath);
                        InternalHistoricalNode node = nodeTree.get(normalizedPath);

                        if (node != null) {
                            logger.tracef(
                                "(id=%s) Node id '%s' loaded for source '%s'",
                                queryId,
                                node.getId(),
                                originalPath
                            );
                            queryKeys.put(node.getId(), key);
                        } else {
                            logger.tracef(
                                "(id=%s) Could not locate node '%s'",
                                queryId,
                                originalPath
                            );
                            contextBuilder.addPropertyValue(
                                key,
                                HistorianProperties.QUALITY_CODE,
                                QualityCode.Bad_NotFound
                            );
                        }
                    }
                }
                processor.onInitialize(contextBuilder.build());
            }

            private int executeQuery(
                Connection conn,
                @Nullable TimeRange timeRange
            ) throws SQLException, IOException {
                String queryType = timeRange != null ? "time-based" : "latest-sample";
                logger.debugf(
                    "(id=%s) Starting %s metadata query.",
                    queryId,
                    queryType
                );

                Set<UUID> ids = queryKeys.keySet();
                String query = timeRange != null
                    ? TagDetails.getTimeBasedMetadataQuery(ids.size())
                    : TagDetails.getLatestSampleMetadataQuery(ids.size());

                try (PreparedStatement ps = conn.prepareStatement(query)) {
                    int paramIndex = 1;

                    // The range start and end are bound before the tag ids. This order has to
                    // match the placeholders produced by the TagDetails query builders, which size
                    // the id list to ids.size().
                    if (timeRange != null) {
                        ps.setLong(paramIndex++, timeRange.startTime().toEpochMilli());
                        ps.setLong(paramIndex++, timeRange.endTime().toEpochMilli());
                    }

                    for (UUID id : ids) {
                        ps.setString(paramIndex++, id.toString());
                    }

                    return executeAndProcessResults(ps);
                }
            }

            private int executeAndProcessResults(
                PreparedStatement ps
            ) throws SQLException, IOException {
                int count = 0;
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Columns 1 to 3 are tag id, path and created time. createMetadata then
                        // reads the metadata column by name.
                        UUID nodeId = UUID.fromString(rs.getString(1));
                        QualifiedPath path = QualifiedPath.parse(rs.getString(2));
                        Instant createdTime = Instant.ofEpochMilli(rs.getLong(3));

                        MetadataPoint metadata = createMetadata(rs, path, createdTime);

                        // Each row is delivered to every key for its tag id, and count counts
                        // deliveries. Example: two keys on one node and three rows give a count of
                        // 6.
                        for (MetadataQueryKey key : queryKeys.get(nodeId)) {
                            processor.onPointAvailable(key, metadata);
                            count++;
                        }
                    }
                }
                return count;
            }

            private void handleQueryError(String message, Exception e) {
                logger.error(message, e);
                processor.onError(e);
            }
        }

        /**
         * Unlike the metadata and raw executors, this one looks keys up in nodeTree without
         * holding the nodeTree monitor.
         */
        private class AnnotationQueryExecutor {
            private final AnnotationQueryOptions options;
            private final AnnotationPointProcessor processor;
            private final Multimap<UUID, AnnotationQueryKey> queryKeys;
            private final String queryId;

            private AnnotationQueryExecutor(
                AnnotationQueryOptions options,
                AnnotationPointProcessor processor
            ) {
                this.options = options;
                this.processor = processor;
                this.queryId = Long.toHexString(options.hashCode());
                this.queryKeys = LinkedListMultimap.create();
            }

            private Optional<Integer> execute() {
                logger.debugf(
                    "(id=%s) Starting annotation query. Options: %s.",
                    queryId,
                    options
                );

                initializeQueryKeyMap();
                if (queryKeys.isEmpty()) {
                    logger.debugf(
                        "(id=%s) No node ids found for paths: %s",
                        queryId,
                        queryKeys
                    );
                    // If no key resolved, processor.onError receives Bad_NotFound and no SQL runs.
                    processor.onError(QualityCode.Bad_NotFound);
                    return Optional.empty();
                }

                try (
                    DBLockClosable ignored = lockDB();
                    Connection connection = getConnection()
                ) {
                    Optional<TimeRange> timeRange = options.getTimeRange();

                    int count;
                    if (timeRange.isEmpty()) {
                        count = executeLatestQuery(connection);
                    } else {
                        count = executeStandardQuery(connection, timeRange.get());
                    }
                    logger.debugf(
                        "(id=%s) Annotation query finished with %d results",
                        queryId,
                        count
                    );

                    processor.onComplete();
                    return Optional.of(count);
                } catch (SQLException e) {
                    logger.errorf("(id=%s) Error running annotation query.", queryId, e);
                    processor.onError(e);
                }

                return Optional.empty();
            }

            private void initializeQueryKeyMap() {
                var contextBuilder = DefaultProcessingContext.<AnnotationQueryKey, ComplexPointType>builder();

                for (AnnotationQueryKey key : options.getQueryKeys()) {
                    QualifiedPath normalized = transformPath(key.identifier());
                    InternalHistoricalNode node = nodeTree.get(normalized);

                    if (node != null) {
                        logger.tracef(
                            "(id=%s) Node id '%s' loaded for source '%s'",
                            queryId,
                            node.getId(),
                            normalized
                        );
                        queryKeys.put(node.getId(), key);
                    } else {
                        logger.tracef(
                            "(id=%s) Could not locate node '%s'",
                            queryId,
                            normalized
                        );
                        contextBuilder.addPropertyValue(
                            key,
                            HistorianProperties.QUALITY_CODE,
                            QualityCode.Bad_NotFound
                        );
                    }
                }
                processor.onInitialize(contextBuilder.build());
            }

            private int executeLatestQuery(Connection connection) throws SQLException {
                int count = 0;
                Set<UUID> nodeIds = queryKeys.keySet();

                // Without a return size, null is passed, leaving any limit to
                // Annotations.getLatestReadQuery.
                String query = Annotations.getLatestReadQuery(
                    nodeIds.size(),
                    options.getReturnSize().orElse(null)
                );
                try (PreparedStatement ps = connection.prepareStatement(query)) {
                    int paramIndex = 1;
                    for (UUID id : nodeIds) {
                        ps.setString(paramIndex++, id.toString());
                    }

                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            count += processResultSet(rs, connection);
                        }
                    }

                }
                return count;
            }

            private int executeStandardQuery(
                Connection connection,
                TimeRange timeRange
            ) throws SQLException {

                int count = 0;
                Set<UUID> nodeIds = queryKeys.keySet();
                long startTime = timeRange.startTime().toEpochMilli();
                long endTime = timeRange.endTime().toEpochMilli();
                String query = Annotations.getReadQuery(nodeIds.size());

                try (PreparedStatement ps = connection.prepareStatement(query)) {
                    int paramIndex = 1;
                    // The range is bound twice, followed by false and then the tag ids. This order
                    // must match the placeholders of Annotations.getReadQuery for nodeIds.size()
                    // ids.
                    ps.setLong(paramIndex++, startTime);
                    ps.setLong(paramIndex++, endTime);
                    ps.setLong(paramIndex++, startTime);
                    ps.setLong(paramIndex++, endTime);
                    ps.setBoolean(paramIndex++, false);

                    for (UUID id : nodeIds) {
                        ps.setString(paramIndex++, id.toString());
                    }

                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            count += processResultSet(rs, connection);
                        }
                    }
                }
                return count;
            }

            private int processResultSet(
                ResultSet rs,
                Connection connection
            ) throws SQLException {
                // Column 1 is the row id. A row with no annotationid gets a random UUID written
                // back through the upgrade query on the same connection during the read, so later
                // reads return the same id.
                int id = rs.getInt(1);   //realid, for updates on rows with missing id
                String annotationId = rs.getString(2);
                if (annotationId == null) {
                    annotationId = UUID.randomUUID().toString();
                    runPrepUpdateQuery(
                        connection,
                        Annotations.getUpgradeQuery(),
                        annotationId,
                        id
                    );
                }

                UUID nodeId = UUID.fromString(rs.getString(3));  //uid
                String type = rs.getString(4);
                Instant startTime = Instant.ofEpochMilli(rs.getLong(5));
                Long endLong = (Long) coerceNullSafe(rs.getObject(6), Long.class);
                Instant endTime = endLong == null ? null : Instant.ofEpochMilli(endLong);
                String data = rs.getString(7);

                int count = 0;
                // Each key for the tag id receives its own point, whose source is reversePath of
                // that key's identifier. The returned count is the number of deliveries.
                for (AnnotationQueryKey key : queryKeys.get(nodeId)) {
                    AnnotationPoint annotation = AnnotationPoint.builder()
                        .identifier(annotationId)
                        .source(reversePath(key.identifier()))
                        .annotationType(type)
                        .startTime(startTime)
                        .endTime(endTime)
                        .notes(data)
                        .build();

                    processor.onPointAvailable(key, annotation);
                    count++;
                }
                return count;
            }
        }

        /**
         * Runs either a latest query or a time-based sequence of seed, range, post and realtime
         * reads. Every read streams points to the processor and adds to the counts in stats.
         */
        private class RawPointQueryExecutor {
            private final RawQueryOptions queryOptions;
            private final RawPointProcessor processor;
            private final Multimap<UUID, RawQueryKey> queryKeyMap;
            private final QueryStatistics stats = new QueryStatistics();

            private RawPointQueryExecutor(
                RawQueryOptions queryOptions,
                RawPointProcessor processor
            ) {
                this.queryOptions = queryOptions;
                this.processor = processor;
                this.queryKeyMap = LinkedListMultimap.create();
            }

            /**
             * Even when no key resolves, the query still runs. An InterruptedException from the
             * realtime tag read restores the thread's interrupt flag before the error is reported.
             * The debug summary in finally is logged on both success and failure.
             */
            private Optional<Integer> execute() {
                long queryStart = System.currentTimeMillis();
                QueryStatistics statistics = stats;

                initializeQueryKeyMap();

                try (
                    DBLockClosable ignored = lockDB();
                    Connection connection = getConnection()
                ) {
                    Optional<TimeRange> timeRange = queryOptions.getTimeRange();

                    int count;
                    if (timeRange.isEmpty()) {
                        count = executeLatestQuery(connection);
                    } else {
                        count = executeTimeBasedQueries(connection, timeRange.get());
                    }
                    statistics.totalCount = count;
                    processor.onComplete();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    handleQueryError("Query interrupted.", e);
                    return Optional.empty();
                } catch (Exception e) {
                    handleQueryError("Error executing query.", e);
                    return Optional.empty();
                } finally {
                    if (logger.isDebugEnabled()) {
                        logger.debugf(
                            "Querying finished in %s, returned %d total datapoints, including %d post values, %d seed values, and %d realtime values, across %d node ids",
                            formatDurationSince(queryStart),
                            statistics.totalCount,
                            statistics.postCount,
                            statistics.seedCount,
                            statistics.realTimeCount,
                            queryKeyMap.keySet().size()
                        );
                    }
                }
                return Optional.of(statistics.totalCount);
            }

            private void initializeQueryKeyMap() {
                var contextBuilder = DefaultProcessingContext.<RawQueryKey, DataPointType>builder();

                synchronized (nodeTree) {
                    queryOptions.getQueryKeys().forEach(key -> {
                        QualifiedPath source = transformPath(key.source());
                        InternalHistoricalNode node = nodeTree.get(source);

                        // Implicit nodes are treated like missing ones and marked Bad_NotFound.
                        // Resolved keys get the node's data type in the context.
                        if (node != null && !node.isImplicit()) {
                            queryKeyMap.put(node.getId(), key);
                            contextBuilder.addPropertyValue(key, HistorianProperties.DATA_TYPE, node.getDataType());
                        } else {
                            contextBuilder.addPropertyValue(key, HistorianProperties.QUALITY_CODE, QualityCode.Bad_NotFound);
                        }
                    });
                }

                processor.onInitialize(contextBuilder.build());
            }

            private int executeLatestQuery(Connection connection) throws SQLException {
                Set<UUID> nodeIds = queryKeyMap.keySet();
                long beginning = System.currentTimeMillis();

                String query = TagData.getLatestReadQuery(
                    nodeIds.size(),
                    queryOptions.getReturnSize().orElse(null)
                );
                int count;
                try (PreparedStatement ps = connection.prepareStatement(query)) {
                    int paramIndex = 1;
                    for (UUID nodeId : nodeIds) {
                        ps.setString(paramIndex++, nodeId.toString());
                    }

                    try (ResultSet rs = ps.executeQuery()) {
                        count = processDataPoints(rs);
                    }
                }

                logDebug(
                    "Latest datapoint query",
                    beginning,
                    count,
                    nodeIds.size()
                );
                return count;
            }

            private int executeTimeBasedQueries(
                Connection connection,
                TimeRange timeRange
            ) throws SQLException, ExecutionException, InterruptedException {
                int count = 0;
                Set<UUID> nodeIds = queryKeyMap.keySet();

                // A seed value, the last one before the start, is fetched only when the range asks
                // for its bounds.
                if (timeRange.includeBounds()) {
                    count += querySeedValues(connection, nodeIds, timeRange.startTime());
                }

                count += queryTimeRangeQuery(connection, nodeIds, timeRange);
                // Must run before queryRealTimeValues, because it fills stats.nodesToRead with the
                // nodes that had no stored value at or after the end.
                count += queryPostValues(connection, nodeIds, timeRange.endTime());

                count += queryRealTimeValues(stats.nodesToRead);
                return count;
            }

            private int querySeedValues(
                Connection connection,
                Set<UUID> nodeIds,
                Instant seedTime
            ) throws SQLException {
                long beginning = System.currentTimeMillis();

                String query = "SELECT tagid, numvalue, strvalue, quality, t_stamp " +
                    "FROM tagdata " +
                    "WHERE tagid=? AND t_stamp<? " +
                    "ORDER BY t_stamp DESC " +
                    "LIMIT 1";

                try (PreparedStatement ps = connection.prepareStatement(query)) {
                    // The statement is prepared once and the seed time parameter stays fixed; only
                    // the tag id is rebound per node. Example with a start of 1000 and rows at 900
                    // and 950: the seed is 950.
                    ps.setLong(2, seedTime.toEpochMilli());

                    for (UUID id : nodeIds) {
                        ps.setString(1, id.toString());
                        try (ResultSet rs = ps.executeQuery()) {
                            stats.seedCount += processDataPoints(rs);
                        }
                    }
                }

                logDebug("Seed value query", beginning, stats.seedCount, nodeIds.size());
                return stats.seedCount;
            }

            private int queryTimeRangeQuery(
                Connection connection,
                Set<UUID> nodeIds,
                TimeRange timeRange
            ) throws SQLException {
                long beginning = System.currentTimeMillis();

                // Tag ids are written into the SQL as quoted literals, because their number varies
                // per query. The start is inclusive and the end exclusive. A return size applies
                // one LIMIT to all nodes together in ascending time, so a limit of 100 across
                // three nodes returns the first 100 rows overall.
                String query = "SELECT tagid, numvalue, strvalue, quality, t_stamp " +
                    "FROM tagdata " +
                    "WHERE tagid in (%s) and t_stamp>=? and t_stamp<?".formatted(
                    nodeIds.stream()
                        .map(uuid -> "'" + uuid + "'")
                        .collect(Collectors.joining(","))
                ) +
                    " ORDER BY t_stamp ASC " + queryOptions.getReturnSize()
                    .map(size -> "LIMIT " + size)
                    .orElse("");

                int count;
                try (PreparedStatement ps = connection.prepareStatement(query)) {
                    ps.setLong(1, timeRange.startTime().toEpochMilli());
                    ps.setLong(2, timeRange.endTime().toEpochMilli());

                    try (ResultSet rs = ps.executeQuery()) {
                        count = processDataPoints(rs);
                    }
                }

                logDebug("Time-based datapoint query", beginning, count, nodeIds.size());
                return count;
            }

            private int queryPostValues(
                Connection connection,
                Set<UUID> nodeIds,
                Instant endTime
            ) throws SQLException {
                long beginning = System.currentTimeMillis();
                List<InternalHistoricalNode> nodesToRead = new ArrayList<>();
                List<AtomicPoint<?>> postValues = new ArrayList<>();
                Map<QualifiedPath, UUID> pathToNodeId = new HashMap<>();

                // Collect all post values first
                for (UUID id : nodeIds) {
                    // Only ids with at least one Analog_Compressed, currently active node are
                    // considered. An id with no stored value at or after the end has its nodes
                    // queued for a realtime read instead.
                    List<InternalHistoricalNode> nodesToMaybeRead = getTagsToMaybeRead(id);

                    if (!nodesToMaybeRead.isEmpty()) {
                        List<AtomicPoint<?>> tagValues = queryPostValuesForTag(connection, id, endTime);

                        if (tagValues.isEmpty()) {
                            nodesToRead.addAll(nodesToMaybeRead);
                        } else {
                            postValues.addAll(tagValues);
                            nodesToMaybeRead.forEach(node -> pathToNodeId.put(node.getPath(), node.getId()));
                        }
                    }
                }

                stats.postCount = postValues.size();
                stats.nodesToRead = nodesToRead;

                // Post values are collected first and delivered after sorting with AtomicPoint's
                // natural order. pathToNodeId maps each point's source back to a tag id, so that
                // every key for that id receives the point.
                postValues.stream().sorted().forEach(value -> {
                    UUID nodeId = pathToNodeId.get(value.source());
                    queryKeyMap.get(nodeId).forEach(def ->
                        processor.onPointAvailable(def, value)
                    );
                });

                logDebug("Post value query", beginning, stats.postCount, nodeIds.size());
                return stats.postCount;
            }

            private int queryRealTimeValues(List<InternalHistoricalNode> nodesToRead)
                throws ExecutionException, InterruptedException {

                if (nodesToRead.isEmpty()) { return 0; }

                long start = System.currentTimeMillis();
                stats.realTimeCount = nodesToRead.size();

                List<com.garvozo.ignition.common.tags.model.TagPath> nodePaths = nodesToRead.stream()
                    .map(InternalHistoricalNode::getPath)
                    .map(QualifiedPathUtils::toTagPathNew)
                    .toList();

                // Current values are read through the tag manager with the system security
                // context, blocking on the future. The loop below pairs results with nodesToRead
                // by index.
                List<QualifiedValue> vals = context.getTagManager()
                    .readAsync(nodePaths, SecurityContext.systemContext())
                    .get();

                for (int i = 0; i < stats.realTimeCount; i++) {
                    processRealTimeValue(nodesToRead.get(i), vals.get(i));
                }

                logDebug("Loaded realtime post-values", start, stats.realTimeCount, null);
                return stats.realTimeCount;
            }

            private void processRealTimeValue(
                InternalHistoricalNode node,
                QualifiedValue qv
            ) {
                // A good live quality is changed to Good_Provisional; other qualities pass through
                // unchanged. The value is coerced to the node's Java type before the point is
                // built.
                QualityCode q = qv.getQuality().isGood() ? QualityCode.Good_Provisional : qv.getQuality();
                Object v = TypeUtilities.coerce(qv.getValue(), node.getDataType().getJavaType());
                Instant ts = qv.getTimestamp().toInstant();
                QualifiedPath source = node.getPath();

                AtomicPoint<?> dataPoint = DataPointFactory.createAtomicPoint(v, q, ts, source);
                queryKeyMap.get(node.getId()).forEach((key) ->
                    processor.onPointAvailable(key, dataPoint)
                );
            }

            private List<InternalHistoricalNode> getTagsToMaybeRead(UUID id) {
                return queryKeyMap.get(id)
                    .stream()
                    .map(def -> nodeTree.get(transformPath(def.source())))
                    .filter(this::shouldReadTag)
                    .distinct()
                    .toList();
            }

            /**
             * A node is read only when its mode is Analog_Compressed, it was not created in the
             * future, and it is either unretired or retired at a future instant.
             */
            private boolean shouldReadTag(InternalHistoricalNode node) {
                if (!InterpolationMode.Analog_Compressed.equals(node.getInterpolationMode())) { return false; }

                if (node.getCreatedTime().isAfter(Instant.now())) { return false; }

                return node.getRetiredTime()
                    .map(rt -> rt.isAfter(Instant.now()))
                    .orElse(true);
            }

            private List<AtomicPoint<?>> queryPostValuesForTag(
                Connection connection,
                UUID id,
                Instant endTime
            ) throws SQLException {
                // Fetches the first value at or after the end time for one tag id, and at most one
                // row.
                String query = "SELECT tagid, numvalue, strvalue, quality, t_stamp " +
                    "FROM tagdata " +
                    "WHERE tagid=? AND t_stamp>=? " +
                    "ORDER BY t_stamp ASC LIMIT 1";

                List<AtomicPoint<?>> postValues = new ArrayList<>();
                try (PreparedStatement ps = connection.prepareStatement(query)) {
                    ps.setString(1, id.toString());
                    ps.setLong(2, endTime.toEpochMilli());
                    try (ResultSet rs = ps.executeQuery()) {
                        collectDataPoints(rs, postValues);
                    }
                }
                return postValues;
            }

            private int loadDataPointsFromRS(
                ResultSet rs,
                @Nullable Collection<AtomicPoint<?>> collector
            ) throws SQLException {
                int count = 0;
                while (rs.next()) {
                    UUID nodeId = UUID.fromString(rs.getString("tagid"));
                    Object numValue = rs.getObject("numvalue");
                    String strValue = rs.getString("strvalue");
                    QualityCode qualityCode = QualityCode.getQualityFromUserCode(rs.getInt("quality"));
                    Instant timestamp = Instant.ofEpochMilli(rs.getLong("t_stamp"));

                    // A row yields one point per key on its tag id. The value comes from numvalue
                    // or strvalue using the same numeric, Boolean and DateTime split as the write
                    // path, with Float8 assumed when the node is missing. Each point carries the
                    // key's own source.
                    for (RawQueryKey key : queryKeyMap.get(nodeId)) {
                        InternalHistoricalNode node = nodeTree.get(transformPath(key.source()));
                        DataType dataType = node != null ? node.getDataType() : DataType.Float8;
                        boolean useNumeric = dataType.isNumeric() || dataType == DataType.Boolean || dataType == DataType.DateTime;

                        Object value = TypeUtilities.coerce(useNumeric ? numValue : strValue, dataType.getJavaType());
                        AtomicPoint<Object> point = DataPointFactory.createAtomicPoint(value, qualityCode, timestamp, key.source());

                        // With a collector, points are gathered and the processor is never called.
                        // Without one, a false return from the processor stops reading and returns
                        // the count so far.
                        if (collector != null) {
                            collector.add(point);
                        } else if (!processor.onPointAvailable(key, point)) {
                            return count;
                        }

                        count++;
                    }
                }
                return count;
            }

            private int processDataPoints(ResultSet rs) throws SQLException {
                return loadDataPointsFromRS(rs, null);
            }

            private void collectDataPoints(
                ResultSet rs,
                Collection<AtomicPoint<?>> points
            ) throws SQLException {
                loadDataPointsFromRS(rs, points);
            }

            private void logDebug(
                String message,
                long start,
                int count,
                @Nullable Integer nodeCount
            ) {
                if (logger.isDebugEnabled()) {
                    logger.debugf(
                        "%s took %s, returned %d values %s",
                        message,
                        FormatUtil.formatDurationSince(start),
                        count,
                        nodeCount == null ? "" : "across %d node ids".formatted(nodeCount)
                    );
                }
            }

            private void handleQueryError(String message, Exception e) {
                logger.error(message, e);
                processor.onError(e);
            }

            /**
             * Belongs to one executor. nodesToRead carries the result of the post-value step over
             * to the realtime step.
             */
            private static class QueryStatistics {
                int totalCount = 0;
                int seedCount = 0;
                int postCount = 0;
                int realTimeCount = 0;
                List<InternalHistoricalNode> nodesToRead = new ArrayList<>();
            }
        }

        private class BrowseExecutor {
            /**
             * Shared by all executors, so continuation ids work across requests. An entry expires
             * 10 minutes after it is written, and the cache keeps at most 100. After an id is
             * evicted it can no longer resume, and doBrowse starts over from the root.
             */
            private static final Cache<String, BrowseExecutor> CURRENT_CACHE = CacheBuilder.newBuilder()
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .maximumSize(100)
                .build();

            private final LoggerEx logger;

            private BrowseFilter filter;
            private String browseId;
            private BrowsePublisher publisher;
            private Iterator<InternalHistoricalNode> nodes;
            private QualifiedPath currentRoot;
            private InternalHistoricalNode lastProcessedTag;

            public BrowseExecutor(
                QualifiedPath root,
                BrowseFilter filter,
                BrowsePublisher publisher,
                LoggerEx parentLogger
            ) {
                this.currentRoot = root;
                this.filter = filter;
                this.publisher = publisher;
                // Every executor, including the child executors made for recursion, gets its own
                // random id. That id is used as the continuation point.
                this.browseId = UUID.randomUUID().toString();
                this.logger = parentLogger.createSubLogger(".browse");
            }

            private static void addContinuation(String id, BrowseExecutor executor) {
                CURRENT_CACHE.put(id, executor);
            }

            private static void removeContinuation(String id) {
                CURRENT_CACHE.invalidate(id);
            }

            public static BrowseExecutor resumeFromContinuation(
                String continuationId,
                BrowseFilter filter,
                BrowsePublisher publisher
            ) {
                // A resumed executor adopts the new request's filter and publisher, then moves its
                // root to the last node it processed.
                BrowseExecutor executor = CURRENT_CACHE.getIfPresent(continuationId);
                if (executor != null) {
                    executor.filter = filter;
                    executor.publisher = publisher;
                    executor.updateCurrentRoot();
                }
                return executor;
            }

            private void updateCurrentRoot() {
                // When a node has already been processed, the iterator is dropped so that browse
                // rebuilds it rooted at that node's path. Without one, the existing iterator is
                // kept.
                if (lastProcessedTag != null) {
                    currentRoot = lastProcessedTag.getPath();
                    nodes = null;
                }
            }

            private void execute() {
                logger.debugf("Starting browse operation. {Root: %s, Filter: %s}", currentRoot, filter);
                long start = System.currentTimeMillis();

                browse();

                // The continuation flag is true only when browse stopped at the result limit,
                // because otherwise browse clears browseId.
                logger.debugf(
                    "Finished browse operation. {Total: %d, Duration: %s, Continuation: %b}",
                    publisher.getResultCount(),
                    FormatUtil.formatDurationSince(start),
                    browseId != null
                );
            }

            private void browse() {
                // The iterator is built while holding the nodeTree monitor, but iterating it
                // happens outside that monitor.
                if (nodes == null) {
                    synchronized (nodeTree) {
                        nodes = nodeTree.browse(currentRoot).iterator();
                    }
                }

                boolean cacheExecutor = false;
                while (nodes.hasNext()) {
                    boolean isMaxResultsReached = isMaxResultsReached();
                    if (publisher.isCanceled() || isMaxResultsReached) {
                        cacheExecutor = isMaxResultsReached;
                        break;
                    }

                    InternalHistoricalNode node = nodes.next();
                    processNode(node);
                    lastProcessedTag = node;
                }

                // Only reaching the result limit keeps the executor and publishes its id.
                // Cancellation or running out of nodes drops the cache entry and clears browseId.
                if (cacheExecutor) {
                    publisher.setContinuationPoint(browseId);
                    addContinuation(browseId, this);
                } else {
                    removeContinuation(browseId);
                    browseId = null;
                }
            }

            private boolean isMaxResultsReached() {
                // Example: with a limit of 50 and 120 matching nodes, this first returns true
                // after 50 results, and the browse stops with a continuation point.
                if (filter.hasMaxResults() && publisher.getResultCount() >= filter.getMaxResults()) {
                    logger.debug("Max results reached. Stopping browse operation.");
                    return true;
                }
                return false;
            }

            private void processNode(InternalHistoricalNode node) {
                Instant createdTime = node.getCreatedTime();
                Instant retiredTime = node.getRetiredTime()
                    .orElse(null);

                // Retired nodes appear only when the INCLUDE_RETIRED trait is set. Metadata is
                // attached only when the INCLUDE_METADATA trait is exactly TRUE.
                if (retiredTime == null || filter.getOrDefaultTrait(HistorianBrowseTraits.INCLUDE_RETIRED)) {

                    QualifiedPath path = node.getPath();
                    BrowsePublisher.NodeBuilder b = publisher.newNode(
                        node.getTypeId(),
                        node.getName()
                    ).creationTime(createdTime).retiredTime(retiredTime);

                    Optional<MetadataPoint> metadata = node.getMetadata();
                    if (metadata.isPresent() && Boolean.TRUE.equals(filter.getOrDefaultTrait(HistorianBrowseTraits.INCLUDE_METADATA))) {
                        b = b.metadata(metadata.get());
                    }

                    b = b.hasChildren(!nodeTree.getChildren(path).isEmpty());

                    // In a recursive browse, a node with children is explored by a child executor
                    // on publisher.recurse. In that branch, b.add() is not called for the node
                    // itself.
                    if (filter.isRecursive() && !nodeTree.getChildren(path).isEmpty()) {
                        QualifiedPath source = node.getPath();
                        BrowseExecutor childExecutor = new BrowseExecutor(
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
    }

    /**
     * Turns each write request into SQL under dbLock on one connection. Points are handled one at
     * a time and split into successful and failed lists, which createStorageResult turns into a
     * single StorageResult.
     */
    private class SqliteStorageEngine
        extends AbstractStorageEngine {

        public SqliteStorageEngine() {
            super(
                InternalHistorian.this.context,
                InternalHistorian.this.historianName,
                InternalHistorian.this.logger.createSubLogger(StorageEngine.class),
                InternalHistorian.this.getPathAdapter()
            );
            // Captures the system name that getOrCreateTag and onSystemNameUpdate start from, and
            // registers the listener that onShutdown removes.
            currentSystemName = InternalHistorian.this.context.getSystemPropertiesManager().getSystemName();
            InternalHistorian.this.context.getSystemPropertiesManager().addSystemPropsListener(systemPropertiesListener);
        }

        @Override
        protected StorageResult<SourceChangePoint> applySourceChanges(List<SourceChangePoint> sourceChangePoints) {
            logger.debugf("Processing %d source change points", sourceChangePoints.size());
            try (DBLockClosable ignored = lockDB(); Connection connection = getConnection()) {
                long start = System.currentTimeMillis();
                Map<Boolean, List<SourceChangePoint>> result = processSourceChanges(sourceChangePoints, connection);
                logger.debugf(
                    "Finished storage of %d source changes in %s",
                    sourceChangePoints.size(),
                    formatDurationSince(start)
                );
                return createStorageResult(result);
            } catch (Exception e) {
                logger.error("Error applying source changes.", e);
                return StorageResult.exception(e, sourceChangePoints);
            }
        }

        @Override
        protected StorageResult<AnnotationChangePoint> applyAnnotationChanges(
            List<AnnotationChangePoint> annotationChangePoints
        ) {
            logger.debugf("Processing %d annotation change points", annotationChangePoints.size());
            try (DBLockClosable ignored = lockDB(); Connection connection = getConnection()) {
                long start = System.currentTimeMillis();
                Map<Boolean, List<AnnotationChangePoint>> res = changeAnnotations(connection, annotationChangePoints);
                logger.debugf(
                    "Finished storage of %d annotation changes in %s",
                    annotationChangePoints.size(),
                    formatDurationSince(start)
                );
                return createStorageResult(res);
            } catch (Exception e) {
                logger.error("Error applying annotation changes.", e);
                return StorageResult.exception(e, annotationChangePoints);
            }
        }

        @Override
        protected StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> atomicPoints) {
            // An empty list returns StorageResult.none() without taking dbLock or opening a
            // connection.
            if (atomicPoints.isEmpty()) { return StorageResult.none(); }

            logger.debugf("Processing %d atomic points", atomicPoints.size());
            SqliteStorageSession session = new SqliteStorageSession();

            // Resources close in reverse order, so dbLock is released before session.close
            // commits. close takes the lock again only for its counter update.
            try (SqliteStorageSession s = session; DBLockClosable ignored = lockDB()) {
                session.init();
                atomicPoints.forEach(session::store);
            } catch (SQLException e) {
                logger.error("Error storing atomic points.", e);
                return StorageResult.exception(e, atomicPoints);
            }
            // Reached on success and also when store failed for individual points; the session's
            // result lists which points failed.
            return session.getResult();
        }

        @Override
        protected StorageResult<MetadataPoint> doStoreMetadata(List<MetadataPoint> metadataPoints) {
            logger.debugf("Processing %d metadata points", metadataPoints.size());
            try (DBLockClosable ignored = lockDB(); Connection connection = getConnection()) {
                long start = System.currentTimeMillis();
                Map<Boolean, List<MetadataPoint>> result = processMetadata(metadataPoints, connection);

                logger.debugf(
                    "Finished storage of %d metadata in %s",
                    metadataPoints.size(),
                    formatDurationSince(start)
                );
                return createStorageResult(result);
            } catch (Exception e) {
                logger.error("Error storing metadata.", e);
                return StorageResult.exception(e, metadataPoints);
            }
        }

        @Override
        protected StorageResult<AnnotationPoint> doStoreAnnotations(List<AnnotationPoint> annotationPoints) {
            logger.debugf("Storing %d annotation points", annotationPoints.size());

            try (
                AutoCloseable ignored = lockDB();
                Connection connection = getConnection()
            ) {
                long start = System.currentTimeMillis();
                Map<Boolean, List<AnnotationPoint>> result = insertAnnotations(annotationPoints, connection);
                logger.debugf(
                    "Finished storage of %d annotations in %s",
                    annotationPoints.size(),
                    formatDurationSince(start)
                );
                return createStorageResult(result);
            } catch (Exception e) {
                logger.error("Error storing annotations.", e);
                return StorageResult.exception(e, annotationPoints);
            }
        }

        @Override
        protected boolean isEngineUnavailable() {
            return ProfileStatus.ERRORED.equals(InternalHistorian.this.getStatus());
        }

        private Map<Boolean, List<MetadataPoint>> processMetadata(
            List<MetadataPoint> data,
            Connection connection
        ) {
            List<MetadataPoint> failedData = new ArrayList<>();
            List<MetadataPoint> successfulData = new ArrayList<>();

            for (MetadataPoint mp : data) {
                try {
                    processMetadata(mp, connection);
                    successfulData.add(mp);
                } catch (Exception e) {
                    logger.errorf("Error processing metadata: %s", mp, e);
                    failedData.add(mp);
                }
            }

            return Map.of(
                true, successfulData,
                false, failedData
            );
        }

        /**
         * With no cached node, a new node is written carrying the metadata. Changed metadata
         * retires the node and writes a replacement, and unchanged metadata leaves the database
         * untouched.
         */
        private void processMetadata(MetadataPoint metadata, Connection connection) throws SQLException {
            QualifiedPath path = transformPath(metadata.source());
            InternalHistoricalNode node = nodeTree.get(path);

            if (node == null) {
                createNewNode(connection, path, metadata, metadata.timestamp());
            } else {
                MetadataPoint existingMetadata = node.getMetadata().orElse(null);
                if (isMetadataChanged(existingMetadata, metadata)) {
                    updateExistingNode(connection, node, metadata, metadata.timestamp());
                } else {
                    logger.tracef("Node found for source '%s'. Metadata unchanged. Skipping.", path);
                }
            }
        }

        private boolean isMetadataChanged(
            MetadataPoint existingMetadata,
            MetadataPoint newMetadata
        ) {
            // Values are compared with Objects.equals. Example: null on both sides is unchanged,
            // while a value on only one side counts as a change.
            return (existingMetadata == null && newMetadata != null)
                || (existingMetadata != null && newMetadata == null)
                || (existingMetadata != null && !Objects.equals(existingMetadata.value(), newMetadata.value()));
        }

        /**
         * The node gets no data type here, so insertNode stores Float8's code, and the metadata
         * timestamp becomes its created time.
         */
        private void createNewNode(
            Connection connection,
            QualifiedPath path,
            MetadataPoint metadata,
            Instant timestamp
        ) throws SQLException {

            InternalHistoricalNode newTag = new InternalHistoricalNode(UUID.randomUUID(), path);
            newTag.setCreatedTime(timestamp);
            newTag.setMetadata(metadata);
            addInterpolationModeToNode(newTag, metadata);

            logger.tracef("Node not found for source '%s'. Creating historical node.", path);
            insertNode(connection, newTag);
        }

        private void updateExistingNode(
            Connection connection,
            InternalHistoricalNode existingTag,
            MetadataPoint newMetadata,
            Instant timestamp
        ) throws SQLException {

            // The metadata timestamp serves both as the retired time of the old rows and as the
            // created time of the replacement.
            InternalHistoricalNode newTag = new InternalHistoricalNode(existingTag);
            newTag.setCreatedTime(timestamp);
            newTag.setMetadata(newMetadata);
            addInterpolationModeToNode(newTag, newMetadata);

            retireAndInsertNode(
                connection,
                newTag,
                timestamp
            );

            logger.tracef(
                "Retired node for source '%s' at time %s",
                existingTag.getPath(),
                timestamp
            );
        }

        private Map<Boolean, List<SourceChangePoint>> processSourceChanges(
            List<SourceChangePoint> data,
            Connection connection
        ) {
            List<SourceChangePoint> failedData = new ArrayList<>();
            List<SourceChangePoint> successfulData = new ArrayList<>();

            for (SourceChangePoint sourceChangePoint : data) {
                try {
                    processSourceChange(sourceChangePoint, connection);
                    successfulData.add(sourceChangePoint);
                } catch (Exception e) {
                    logger.errorf("Error processing source change: %s", sourceChangePoint, e);
                    failedData.add(sourceChangePoint);
                }
            }

            return Map.of(
                Boolean.TRUE, successfulData,
                Boolean.FALSE, failedData
            );
        }

        /**
         * A retirement carries no new path. A path with no cached node throws
         * IllegalStateException, which processSourceChanges records as a failure. The old node is
         * retired before any replacement is written.
         */
        private void processSourceChange(
            SourceChangePoint changePoint,
            Connection connection
        ) throws SQLException {
            QualifiedPath previousPath = transformPath(changePoint.oldSource());
            QualifiedPath currentPath = changePoint.isRetirement()
                ? null
                : transformPath(changePoint.newSource());

            logger.debugf(
                "Handling node source change: '%s' -> %s",
                previousPath,
                currentPath == null ? "[RETIRED]" : "'" + currentPath + "'"
            );

            InternalHistoricalNode node = getExistingTag(previousPath);
            retireExistingNode(connection, node, changePoint.timestamp(), previousPath);

            createNewTagIfNeeded(
                connection,
                node,
                currentPath,
                changePoint.timestamp()
            );
        }

        private InternalHistoricalNode getExistingTag(QualifiedPath path)
            throws IllegalStateException {
            InternalHistoricalNode node = nodeTree.get(path);
            if (node == null) {
                throw new IllegalStateException(
                    "Unable to find existing node for source '%s'".formatted(path)
                );
            }
            return node;
        }

        private void retireExistingNode(
            Connection connection,
            InternalHistoricalNode node,
            Instant timestamp,
            QualifiedPath path
        ) throws SQLException {
            retireNode(connection, node, timestamp);
            // Each retirement takes a fresh sync id and stamps it on the rows whose retired time
            // equals this timestamp, so syncTagRetirements can report them under that id.
            runPrepUpdateQuery(
                connection,
                "UPDATE tagdetails SET syncid=? WHERE tagid=? AND retired=?",
                incrementAndGetStorageSyncId(),
                node.getId().toString(),
                timestamp.toEpochMilli()
            );
            logger.tracef("Retired node for source '%s' at time %d", path, timestamp);
            nodeTree.recursiveRemoveWithParent(path);
        }

        private void createNewTagIfNeeded(
            Connection connection,
            InternalHistoricalNode oldTag,
            QualifiedPath newPath,
            Instant timestamp
        ) throws SQLException {
            // Nothing is written for a retirement or when the target path already has a node.
            // Otherwise the copy takes the new path and the change timestamp as its created time.
            if (newPath != null && nodeTree.get(newPath) == null) {
                InternalHistoricalNode newTag = new InternalHistoricalNode(oldTag);
                newTag.setPath(newPath);
                newTag.setCreatedTime(timestamp);

                insertNode(connection, newTag);
                logger.tracef("Created node for source '%s' at time %d", newPath, timestamp);
            }
        }
        private Map<Boolean, List<AnnotationPoint>> insertAnnotations(
            List<AnnotationPoint> data,
            Connection connection
        ) {
            List<AnnotationPoint> failedData = new ArrayList<>();
            List<AnnotationPoint> successfulData = new ArrayList<>();
            // One sync id stamps every annotation in this call. An annotation whose node is not
            // cached is recorded as failed without throwing.
            int storageSyncId = incrementAndGetStorageSyncId();

            for (AnnotationPoint ap : data) {
                try {
                    InternalHistoricalNode node = getNodeForAnnotation(ap);
                    if (node == null) {
                        logger.debugf("Node '%s' not found in historian.", ap.source());
                        failedData.add(ap);
                        continue;
                    }

                    insertAnnotation(connection, node, ap, storageSyncId);
                    successfulData.add(ap);
                } catch (Exception e) {
                    logger.errorf("Error inserting annotation: %s", ap, e);
                    failedData.add(ap);
                }
            }

            return Map.of(
                Boolean.TRUE, successfulData,
                Boolean.FALSE, failedData
            );
        }

        @Nullable
        private InternalHistoricalNode getNodeForAnnotation(AnnotationPoint annotation) {
            QualifiedPath path = transformPath(annotation.source());
            InternalHistoricalNode node = nodeTree.get(path);
            if (node == null) {
                logger.debugf("Node '%s' not found in historian.", path);
            }
            return node;
        }

        private void insertAnnotation(
            Connection connection,
            InternalHistoricalNode node,
            AnnotationPoint annotation,
            long storageSyncId
        ) throws SQLException {
            logger.tracef("Inserting annotation: %s", annotation);
            // An absent end time is stored as NULL in rangeend. TTL maintenance deletes by
            // rangestart.
            runPrepUpdateQuery(
                connection,
                "INSERT INTO annotations(annotationid, tagid, type, rangestart, rangeend, data, syncid) VALUES(?,?,?,?,?,?,?)",
                annotation.identifier(),
                node.getId(),
                annotation.value().type(),
                annotation.startTime().toEpochMilli(),
                annotation.endTime().map(Instant::toEpochMilli).orElse(null),
                annotation.value().notes(),
                storageSyncId
            );
        }

        private Map<Boolean, List<AnnotationChangePoint>> changeAnnotations(
            Connection connection,
            List<AnnotationChangePoint> data
        ) {
            List<AnnotationChangePoint> failedData = new ArrayList<>();
            List<AnnotationChangePoint> successfulData = new ArrayList<>();
            // One sync id covers the whole batch of changes. A change that returns false is
            // counted as failed.
            int storageSyncId = incrementAndGetStorageSyncId();

            for (AnnotationChangePoint changePoint : data) {
                try {
                    if (changeAnnotation(connection, changePoint, storageSyncId)) {
                        successfulData.add(changePoint);
                    } else {
                        failedData.add(changePoint);
                    }
                } catch (Exception e) {
                    logger.errorf("Error changing annotation: %s", changePoint, e);
                    failedData.add(changePoint);
                }
            }

            return Map.of(
                Boolean.TRUE, successfulData,
                Boolean.FALSE, failedData
            );
        }

        private boolean changeAnnotation(
            Connection connection,
            AnnotationChangePoint changePoint,
            long storageSyncId
        ) throws SQLException {
            AnnotationPoint newAnnotationPoint = changePoint.updatedAnnotationPoint();
            // A deletion, or a change with no updated point, is stored as a soft delete. The
            // update requires the updated source to have a cached node, although its SQL leaves
            // tagid unchanged.
            if (changePoint.isDeletion() || newAnnotationPoint == null) {
                return deleteAnnotation(connection, changePoint.identifier().toString(), storageSyncId);
            }

            InternalHistoricalNode node = getNodeForAnnotation(newAnnotationPoint);
            if (node == null) {
                logger.debugf("Node '%s' not found in historian.", newAnnotationPoint.source());
                return false;
            }

            return updateAnnotation(connection, changePoint, storageSyncId);
        }

        private boolean deleteAnnotation(
            Connection connection,
            String storageId,
            long storageSyncId
        ) throws SQLException {
            logger.tracef("Deleting annotation: %s", storageId);
            // Sets the deleted flag and stamps the sync id instead of removing the row, so
            // syncAnnotations can send the deletion. The result is true when toBool accepts the
            // update count, so an id with no row comes back false.
            return toBool(runPrepUpdateQuery(
                connection,
                "UPDATE annotations SET deleted=?, syncid=? WHERE annotationid=?",
                true,
                storageSyncId,
                storageId
            ));
        }

        private boolean updateAnnotation(
            Connection connection,
            AnnotationChangePoint changePoint,
            long storageSyncId
        ) throws SQLException {
            AnnotationPoint newAnnotationPoint = changePoint.updatedAnnotationPoint();
            if (newAnnotationPoint == null) {
                return deleteAnnotation(connection, changePoint.identifier().toString(), storageSyncId);
            }

            logger.tracef("Updating annotation: %s", changePoint);
            com.garvozo.historian.common.model.data.Annotation newAnnotationValue = newAnnotationPoint.value();
            return toBool(runPrepUpdateQuery(
                connection,
                "UPDATE annotations SET type=?, rangestart=?, rangeend=?, data=?, syncid=? WHERE annotationid=?",
                newAnnotationValue.type(),
                newAnnotationPoint.startTime().toEpochMilli(),
                newAnnotationPoint.endTime().map(Instant::toEpochMilli).orElse(null),
                newAnnotationValue.notes(),
                storageSyncId,
                changePoint.identifier()
            ));
        }

        private static <T> StorageResult<T> createStorageResult(Map<Boolean, List<T>> pointResults) {
            // Both keys must be present, and every caller builds its map with Map.of holding both.
            // The result is a plain success when nothing failed, and a mixed result otherwise.
            List<T> successfulPoints = pointResults.get(true);
            List<T> failedPoints = pointResults.get(false);
            return failedPoints.isEmpty()
                ? StorageResult.success(successfulPoints)
                : StorageResult.of(successfulPoints, failedPoints);
        }

        private void prepareForShutdown() {
            logger.debug("Preparing storage engine for shutdown...");
            super.shutdownProcessor();
        }
    }

    private void onSystemNameUpdate(String newSystemName) {
        // One instant serves as the time of every source change and as the cutover time recorded
        // for the old name.
        Instant now = Instant.now();
        Collection<InternalHistoricalNode> nodes;
        synchronized (nodeTree) {
            QualifiedPath sysPath = QualifiedPath.of("sys", currentSystemName);
            nodes = nodeTree.getAllNestedChildren(sysPath);
        }

        // Every node under the current sys component that is neither retired nor implicit gets a
        // source change replacing its sys component. Example: a path under sys A moves to the same
        // path under sys B.
        List<SourceChangePoint> sourceChangePoints = nodes.stream()
             .filter(Predicate.not(InternalHistoricalNode::isRetired))
             .filter(Predicate.not(InternalHistoricalNode::isImplicit))
             .map(node -> {
                 QualifiedPath oldSource = node.source();
                 QualifiedPath newSource = oldSource.replace("sys", newSystemName);
                 return SourceChangePoint.update(oldSource, newSource, now);
             })
             .toList();

        logger.infof(
            "[%s] Applying system source change to %d active nodes: '%s' -> '%s'",
            historianName, nodes.size(), currentSystemName, newSystemName
        );

        // The source changes go through the storage engine, which takes dbLock, retires each old
        // node and writes the renamed one. Failures are only logged.
        StorageResult<SourceChangePoint> result = ((SqliteStorageEngine) storageInterface)
            .applySourceChanges(sourceChangePoints);
        if (!result.failedData().isEmpty()) {
            logger.errorf(
                "[%s] Failed to apply system source change for %d nodes on handling system name update",
                historianName, result.failedData().size()
            );
        }

        // The old name is recorded with its cutover instant before currentSystemName changes, so
        // late points stamped earlier are remapped by getOrCreateTag.
        systemNameMap.put(currentSystemName, now);
        currentSystemName = newSystemName;
    }

    private final SystemPropertiesListener systemPropertiesListener = new SystemPropertiesListener() {
        @Override
        public void onSystemPropertiesChanged(SystemPropertiesManager.PropertyMap gatewayProps) {
            String newSystemName = gatewayProps.get(GatewaySystemProperties.SystemName);
            // Nothing happens when the gateway's system name equals the current one.
            if (!currentSystemName.equals(newSystemName)) {
                onSystemNameUpdate(newSystemName);
            }
        }
    };

    /**
     * Volatile because the listener thread writes it and storage sessions read it. It is null
     * until the storage engine constructor sets it.
     */
    private volatile String currentSystemName;
    /**
     * A concurrent map, because the listener thread writes it while storage sessions read it. No
     * entry is removed in this class.
     */
    private final Map<String, Instant> systemNameMap = new ConcurrentHashMap<>();
}
