/*
 * Keeps one historian's time-series values, node versions, metadata and annotations in a SQLite
 * database, which is either a file or a shared in-memory database, and answers raw, metadata,
 * annotation and browse queries over them. onStartup loads the driver, verifies the tables, picks
 * a path adapter, builds the storage and query engines, fills the node tree from the active
 * tagdetails rows, restores the sync counter and registers a data sink. The engines are handed out
 * only while status is AVAILABLE. Database work in this class runs inside withDbLock, and writes
 * and queries check the in-memory node tree before touching the tables. A rising storage sync id
 * stamps written rows, and getSyncData and getAvailableCount read rows back by that id for a
 * remote sink.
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
import com.garvozo.historian.gateway.types.internal.tables.Metadata;
import com.garvozo.historian.gateway.types.internal.tables.TagData;
import com.garvozo.historian.gateway.types.internal.util.InternalHistorianKnownProps;
import com.garvozo.historian.gateway.types.internal.util.PathUtils;
import com.garvozo.historian.gateway.types.internal.util.SchemaFlags;
import com.garvozo.historian.gateway.types.internal.util.SysOmittingHistorianPathAdapter;
import com.garvozo.historian.gateway.types.internal.util.TableVerifier;
import com.garvozo.historian.gateway.types.remote.RemoteHistorianSink;
import com.garvozo.historian.gateway.util.CheckedRunnable;
import com.garvozo.historian.gateway.util.CheckedSupplier;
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
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.AnnotationPersistentData;
import com.garvozo.ignition.gateway.history.MetadataPersistentData;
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
import com.garvozo.ignition.gateway.util.SQLiteUtils;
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
import javax.annotation.concurrent.GuardedBy;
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
import static com.garvozo.ignition.common.TypeUtilities.toInteger;
import static com.garvozo.ignition.common.TypeUtilities.toLong;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.runPrepScalarQuery;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.runPrepUpdateQuery;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.runScalarQuery;
import static java.util.Objects.requireNonNull;

/**
 * Acts as both a historian and the data source for batched sync. The constructor only reads
 * settings and may build the syncable. onStartup must finish before getQueryEngine or
 * getStorageEngine return anything, and onShutdown expects onStartup to have run, because it
 * dereferences storageEngine and dataSink.
 */
public class InternalHistorian extends AbstractHistorian<InternalHistorianSettings>
    implements BatchedIdDataSynchronizer<TagHistoryData> {

    /**
     * The same Gson instance writes metadata PropertySets into the metadata.data column
     * (insertMetadata) and parses them back (parseMetadataJson), so whatever it writes it can also
     * read.
     */
    private static final Gson METADATA_GSON = TagGson.create();

    /**
     * Loaded by name in initDriver before any connection is opened.
     */
    private static final String JDBC_DRIVER_CLASS = "org.sqlite.JDBC";
    private static final String JDBC_SQLITE_PREFIX = "jdbc:sqlite:";
    private static final String FILE_DB_FORMAT = JDBC_SQLITE_PREFIX + "%s";
    /**
     * The %s is filled with a random UUID in createDatabaseUrl. Because of the shared cache, every
     * connection made from one data source reaches the same in-memory database.
     */
    private static final String IN_MEMORY_DB_FORMAT = JDBC_SQLITE_PREFIX + "file:%s?mode=memory&cache=shared";

    /**
     * Fixed at construction. It chooses the URL form and is passed to every
     * SQLiteConnectionWrapper.
     */
    private final boolean isInMemory;
    private final PropertySet properties;

    /**
     * A fair lock grants the lock in arrival order, so a steady stream of queries cannot keep a
     * storage batch waiting. It must be reentrant: the storage session's close runs
     * executeMaintenance, which takes the lock again while doStoreAtomic still holds it.
     */
    private final ReentrantLock dbLock = new ReentrantLock(true);

    /**
     * Guards only storageSyncId, separately from dbLock, so sync ids can be read or handed out
     * without waiting for database work.
     */
    private final Object syncDataLock = new Object();
    /**
     * Cache of the current node version for each path. Lookups can return implicit entries made by
     * the factory passed here, and the store and raw-query paths treat those as not found.
     */
    private final HistoricalNodeTree<InternalHistoricalNode> nodeTree
        = new HistoricalNodeTree<>(InternalHistoricalNode::createImplicitNode);

    /**
     * Built lazily by getDatasource. handleNameChange sets it back to null so that the next use
     * opens the moved file.
     */
    private SQLiteDataSource datasource;

    /**
     * Becomes AVAILABLE only as the last step of onStartup and goes back to UNAVAILABLE in
     * onShutdown. getStatus reports every other state as ERRORED, so the engines call themselves
     * unavailable before startup.
     */
    private Status status = Status.UNAVAILABLE;

    /**
     * Null until onStartup chooses it. The engines are built afterwards because their constructors
     * capture getPathAdapter().
     */
    private QualifiedPathAdapter pathAdapter;

    private SqliteQueryEngine queryEngine;
    private SqliteStorageEngine storageEngine;
    private TagHistoryDataSinkBridge dataSink;

    /**
     * Null when remote sync is disabled, misconfigured or has an unparsable server id. Every use
     * checks for null first.
     */
    @Nullable
    private final LegacyHistorianSyncable historianSyncable;

    // Performance optimization for datapoint counting.
    // Should be checked to be true before every read, and updated after every full read.
    // Should be updated after every write.
    private volatile boolean queryTotalCount = true;

    /**
     * System.nanoTime() of the last finished maintenance run. It starts at zero, and
     * isMaintenanceNeeded measures elapsed time against it.
     */
    private long lastMaintenanceNano = 0;
    /**
     * Row count of tagdata as of the last count query. Maintenance deletes and storage-session
     * writes adjust it in place.
     */
    private long totalCountCache = 0;

    /**
     * The sync id currently being stamped on new rows. Read and changed only under syncDataLock.
     */
    private int storageSyncId;
    /**
     * Starts at -1. getSyncableCount overwrites it, and if the count queries throw, that method
     * returns this earlier value.
     */
    private int lastSyncedIdCount = -1;

    /**
     * Registered by the SqliteStorageEngine constructor and removed in onShutdown. It reacts only
     * when the gateway system name differs from the name this historian tracks.
     */
    private final SystemPropertiesListener systemPropertiesListener = new SystemPropertiesListener() {
        @Override
        public void onSystemPropertiesChanged(SystemPropertiesManager.PropertyMap gatewayProps) {
            String newSystemName = gatewayProps.get(GatewaySystemProperties.SystemName);
            // currentSystemName is set before this listener is registered, so the equals call has
            // a value. A null new name simply counts as a change.
            if (!currentSystemName.equals(newSystemName))
                onSystemNameUpdate(newSystemName);
        }
    };

    /** Tracks the historian-tracked system name. Needs to update if the system name changes. */
    private volatile String currentSystemName;
    /**
     * Maps each former system name to the instant it stopped being current. getOrCreateNode uses
     * it to move points stamped before that instant to the current name.
     */
    private final Map<String, Instant> systemNameMap = new ConcurrentHashMap<>();

    /**
     * Builds no connection. createHistorianSyncable may still call getDatasource, which fixes the
     * database URL (for a file it may create the parent directory; for memory it picks the UUID
     * name).
     */
    public InternalHistorian(GatewayContext context, PropertySet properties, TagHistorySyncSettings syncSettings) {
        super(context, properties.get(InternalHistorianKnownProps.NAME));
        this.properties = properties;

        this.isInMemory = properties.getNonNull(
            InternalHistorianKnownProps.IN_MEMORY_DB,
            false
        );

        // Must come after properties and isInMemory are assigned, because building the syncable
        // calls getDatasource, and that reads both fields to form the URL.
        this.historianSyncable = createHistorianSyncable(syncSettings);
    }

    @Nullable
    private LegacyHistorianSyncable createHistorianSyncable(TagHistorySyncSettings syncSettings) {
        if (!isValidSyncConfiguration(syncSettings)) {
            logger.debugf("Remote sync is disabled or misconfigured for historian '%s'.", historianName);
            return null;
        }

        // The null check that follows covers ids that fromString cannot parse.
        ServerId remoteServerId = ServerId.fromString(syncSettings.getRemoteServer());

        if (remoteServerId == null) {
            logger.warnf("Invalid remote server ID for historian '%s'.", historianName);
            return null;
        }

        // The sync id tracker is given this historian's own data source, so the database it reads
        // is the one the sync ids are stamped in.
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
     * isAnyBlank is true when any argument is null, empty or whitespace, so both the remote
     * provider and the remote server must hold real text.
     */
    private static boolean isValidSyncConfiguration(TagHistorySyncSettings settings) {
        return settings.isRemoteSyncEnabled() &&
            !StringUtils.isAnyBlank(
                settings.getRemoteProvider(),
                settings.getRemoteServer()
            );
    }

    /**
     * Chooses between a named shared in-memory URL and a file URL.
     */
    private String createDatabaseUrl() {
        if (isInMemory) {
            // Alternate URL for multi-connection in-mem. Defaults to deleting the in-mem db once the last connection
            // is dropped. So cache=shared and a name should keep the db persistent for the duration of the program.
            // Use UUID to keep the name random.
            return String.format(IN_MEMORY_DB_FORMAT, UUID.randomUUID());
        } else {
            // An explicit FILE_PATH property wins. Otherwise the path is derived from the
            // historian name by getFilePath.
            Path filePath = Objects.requireNonNullElseGet(
                properties.get(InternalHistorianKnownProps.FILE_PATH),
                this::getFilePath
            );

            // Creates the missing directories under the module's transient directory. A failure is
            // only logged, and the URL is still returned.
            File parentDir = filePath.getParent().toFile();

            if (!parentDir.exists() && !parentDir.mkdirs()) {
                logger.errorf("Unable to create parent directory '%s' for Internal Historian database.", parentDir);
            }

            return String.format(FILE_DB_FORMAT, filePath);
        }
    }

    /**
     * Returns the cached count while queryTotalCount is false. Otherwise it counts tagdata rows
     * under the db lock and refreshes the cache. It returns -1 when counting throws, and then
     * leaves the cache unchanged.
     */
    public long getTotalDataCount() {
        if (!queryTotalCount) {
            return totalCountCache;
        }

        long start = System.currentTimeMillis();
        Long totalCount = withDbLock(() -> {
            try (Connection connection = getConnection()) {
                totalCountCache = toLong(
                    runScalarQuery(connection, "SELECT count(*) FROM tagdata")
                );

                // Reads the same IN_MEMORY_DB property that isInMemory was built from. The flag
                // stays true for memory databases, so each call recounts.
                if (!properties.getNonNull(InternalHistorianKnownProps.IN_MEMORY_DB, false)) {
                    //If we're an in memory db, don't bother requerying since it should always be up to date.
                    queryTotalCount = false;
                }

                return totalCountCache;
            } catch (Exception e) {
                logger.error("Error retrieving count", e);
                return -1L;
            }
        });

        // Logs timing only for a successful count, which the -1 error value excludes.
        if (totalCount >= 0 && logger.isTraceEnabled()) {
            logger.tracef(
                "Total data count query took %s, result: %s",
                FormatUtil.formatDurationSince(start),
                totalCountCache
            );
        }

        return totalCount;
    }

    /**
     * The point limit, or 0 when there is none.
     */
    public long getMaxRecords() {
        // A negative setting is treated as no limit: for example, -5 gives max(0, -5) = 0.
        return Math.max(0, properties.getNonNull(InternalHistorianKnownProps.MAX_POINTS, 0L));
    }

    /**
     * The time of the oldest stored value, when there is one.
     */
    public Optional<Long> getOldestTimestamp() {
        return withDbLock(() -> {
            try (Connection connection = getConnection()) {
                // min over an empty table gives SQL NULL, and coerceNullSafe turns that into null,
                // so an empty table yields Optional.empty() the same way an error does.
                return Optional.ofNullable((Long) coerceNullSafe(runScalarQuery(connection, "SELECT min(t_stamp) FROM tagdata"), Long.class));
            } catch (Exception e) {
                logger.error("Error retrieving the oldest timestamp", e);
                return Optional.empty();
            }
        });
    }

    /**
     * How long until the time limit removes the value stored at the given time; empty without a
     * time limit or a time.
     */
    public Optional<Long> getTimeUntilPruneMillis(@Nullable Long oldestTimestamp) {
        // Example: oldest 1,000,000, time to live 60,000 and now 1,030,000 give 1,000,000 + 60,000
        // - 1,030,000 = 30,000 ms. If that time has already passed, the result clamps to 0.
        long ttl = properties.getNonNull(InternalHistorianKnownProps.TIME_TO_LIVE_MILLIS, 0L);
        if (oldestTimestamp == null || ttl <= 0) {
            return Optional.empty();
        }
        return Optional.of(Math.max(0, oldestTimestamp + ttl - System.currentTimeMillis()));
    }

    @Override
    public boolean handleNameChange(String newName) {
        logger.infof("Internal Historian '%s' name changed to '%s'", historianName, newName);
        return withDbLock(() -> {
            try {
                // Must be read before historianName changes, because getFilePath derives the file
                // name from the historian name.
                Path oldFilePath = getFilePath();
                historianName = newName;
                SQLiteUtils.moveDatabaseFile(oldFilePath, getFilePath());
                // The data source is made again for the moved file on its next use.
                synchronized (this) {
                    // Uses the same monitor as the synchronized getDatasource, so a concurrent
                    // getDatasource either sees the old source before this point or builds a new
                    // one for the moved file.
                    datasource = null;
                }
                return true;
            } catch (Exception e) {
                logger.errorf("Error handling name change for Internal Historian '%s'", newName, e);
                return false;
            }
        });
    }

    @Override
    public ProfileStatus getStatus() {
        // Anything other than AVAILABLE, including before startup and after shutdown, is reported
        // as ERRORED.
        return status == Status.AVAILABLE
            ? ProfileStatus.RUNNING
            : ProfileStatus.ERRORED;
    }

    @Override
    public QualifiedPathAdapter getPathAdapter() {
        return pathAdapter;
    }

    @Override
    public void onStartup() throws Exception {
        logger.infof("Starting Internal Historian '%s'", getName());

        initDriver();

        Flags flags = verifyTables();
        // The adapter depends on the sys-omitted flag from table verification. reversePath strips
        // the sys component only when the sys-omitting adapter is in use.
        if (flags.hasFlag(SchemaFlags.SYS_OMITTED_TAG_PATH_FLAG)) {
            pathAdapter = SysOmittingHistorianPathAdapter.INSTANCE;
        } else {
            pathAdapter = StandardHistorianPathAdapter.of(() ->
                context.getSystemPropertiesManager().getSystemName()
            );
        }

        // The query engine's constructor captures the adapter chosen just above.
        queryEngine = new SqliteQueryEngine();
        // Its constructor also records the current system name and registers the system-properties
        // listener.
        storageEngine = new SqliteStorageEngine();

        // Must run after verifyTables, because it reads tagdetails and metadata.
        loadNodeCacheTree();

        // Restores the sync counter from the stored rows before any new writes can stamp ids.
        initializeSync();

        // The sink is looked up or created by the storage key built from this historian's name, so
        // it wraps the new storage engine under that name.
        dataSink = TagHistoryDataSinkBridge.getOrCreate(
            context,
            storageEngine,
            StorageKey.repeated(getName())
        );

        context.getStoreAndForwardManager().registerSink(dataSink);

        // Set last, so the engines are exposed only after every earlier step succeeded.
        status = Status.AVAILABLE;
    }

    private Flags verifyTables() throws SQLException {
        // Verification runs as one transaction: auto-commit is turned off and the commit comes
        // only after TableVerifier returns. If verify throws, try-with-resources closes the
        // connection without reaching the commit.
        return withDbLock(() -> {
            Flags flags;
            try (Connection connection = getConnection()) {
                connection.setAutoCommit(false);
                flags = TableVerifier.verify(connection);
                connection.commit();
            }

            logger.debugf("Table verification completed successfully.");
            return flags;
        });
    }

    @GuardedBy("withDbLock()")
    private Connection getConnection() throws SQLException {
        return new SQLiteConnectionWrapper(getDatasource().getConnection(), isInMemory);
    }

    private void initDriver() throws IllegalStateException {
        // Loads the driver class and constructs an instance. Any failure becomes an
        // IllegalStateException, which stops onStartup before the tables are touched.
        try {
            var driverClass = Class.forName(JDBC_DRIVER_CLASS);
            driverClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load SQLite JDBC Driver.", e);
        }
    }

    @Override
    public void onShutdown() {
        logger.infof("Shutting down Internal Historian '%s'", getName());

        context.getSystemPropertiesManager().removeSystemPropsListener(systemPropertiesListener);

        storageEngine.prepareForShutdown();

        if (historianSyncable != null) {
            historianSyncable.shutdown();
        }

        status = Status.UNAVAILABLE;
        context.getStoreAndForwardManager().unregisterSink(dataSink);
    }

    @Override
    public Optional<QueryEngine> getQueryEngine() {
        return status == Status.AVAILABLE
            ? Optional.of(queryEngine)
            : Optional.empty();
    }

    @Override
    public Optional<StorageEngine> getStorageEngine() {
        return status == Status.AVAILABLE
            ? Optional.of(storageEngine)
            : Optional.empty();
    }

    /**
     * Synchronized so that two threads cannot build two data sources. For an in-memory database, a
     * second source would get a second UUID name and so a separate database.
     */
    protected synchronized DataSource getDatasource() {
        if (datasource == null) {
            SQLiteConfig sqLiteConfig = new SQLiteConfig();
            // Milliseconds that a connection waits on a locked database before failing, so 30,000
            // is 30 seconds.
            sqLiteConfig.setBusyTimeout(30_000);
            // WAL journaling lets readers keep reading while one connection writes.
            sqLiteConfig.setJournalMode(SQLiteConfig.JournalMode.WAL);

            SQLiteDataSource sqLiteDataSource = new SQLiteDataSource(sqLiteConfig);
            sqLiteDataSource.setUrl(createDatabaseUrl());
            datasource = sqLiteDataSource;
        }

        return datasource;
    }

    // Gets the cached node given the provided source.
    // The supplied source will be transformed as necessary.
    @Nullable
    private InternalHistoricalNode findNode(QualifiedPath source) {
        // Lookups use the transformed path, so callers pass the raw source. The result can be
        // null, or an implicit entry that callers check for where it matters.
        QualifiedPath normalizedQualifiedPath = transformPath(source);
        return nodeTree.get(normalizedQualifiedPath);
    }

    private void addNodeToCache(InternalHistoricalNode node) {
        // Replaces any entry already at this path, so the newest version written here becomes the
        // one later lookups see.
        nodeTree.put(node.source(), node);
        logger.tracef("Cache has been updated with new node: %s", node);
    }

    /**
     * Three outcomes. With no retired row at this path, it creates a fresh node. If the retired
     * node's id is active under another path, it reuses the retired row, extending its retired
     * time when needed. Otherwise it revives the retired row. Example with retired = 1000: a point
     * at 900 gets the retired node unchanged; a point at 1200 moves retired to 1200.
     */
    private InternalHistoricalNode resolveOrCreateNode(
        Connection connection,
        QualifiedPath source,
        @Nullable DataType dataType,
        Instant timestamp
    ) throws SQLException {
        // Finds only the most recently retired row whose path string matches exactly. Its metadata
        // is the newest row at or before the retirement.
        InternalHistoricalNode retiredNode = lookupRetiredNode(connection, source);

        if (retiredNode == null) {
            // No retired node found at this path - create new node
            InternalHistoricalNode node = InternalHistoricalNode.newBuilder()
                .nodeId(UUID.randomUUID())
                .source(source)
                .createdTime(timestamp)
                .dataType(dataType)
                .build();

            // insertNode with the default also puts the node in the cache.
            insertNode(connection, node);
            return node;
        }
        // Check if same nodeId exists at different path
        if (hasActiveNodeAtDifferentPath(connection, retiredNode.nodeId(), source)) {
            // Same nodeId exists at different path - treat as new because previous source changed.
            Instant retiredTime = retiredNode.retiredTime().orElse(null);
            // buildNodeFromResultSet maps a stored retired value of 0 to null, so null here means
            // the row held 0.
            if (retiredTime == null || timestamp.isBefore(retiredTime)) {
                // This timestamp is within the active period of the retired node's history,
                // while another node with the same id is already active at a different path.
                return retiredNode;
            }
            // The timestamp is at or after the retirement, so extend the retired time to cover it.
            extendRetiredTime(connection, retiredNode.nodeId(), source, retiredTime, timestamp);
            // The extended node is returned but not cached, so the cache still points at the node
            // that is active at that id's other path.
            return InternalHistoricalNode.newBuilder(retiredNode)
                .retiredTime(timestamp)
                .build();
        }

        // Reuse the retired node's uuid and return it
        InternalHistoricalNode node = InternalHistoricalNode.newBuilder(retiredNode)
            .dataType(dataType)
            .retiredTime(null)
            .build();

        // Un-Retire this node in the database
        runPrepUpdateQuery(
            connection,
            "UPDATE tagdetails SET retired=null,syncid=null WHERE tagid=? AND tagpath=? AND retired=?",
            node.nodeId().toString(),
            retiredNode.source().toString(),
            retiredNode.retiredTime().orElseThrow().toEpochMilli()
        );

        // The revived node replaces the cache entry for its path.
        addNodeToCache(node);

        return node;
    }

    @Nullable
    private InternalHistoricalNode lookupRetiredNode(Connection connection, QualifiedPath path) throws SQLException {
        // The inner select limits metadata to t_stamp at or before the retirement, so the node
        // carries the metadata it had when it was retired.
        try (PreparedStatement ps = connection.prepareStatement(
            """
                SELECT a.tagid, a.tagpath, a.datatype, a.created, a.retired, m.data
                FROM tagdetails a
                LEFT JOIN metadata m ON a.tagid = m.tagid
                    AND m.t_stamp = (
                        SELECT MAX(t_stamp)
                        FROM metadata
                        WHERE tagid = a.tagid AND t_stamp <= a.retired
                    )
                WHERE a.tagpath = ? AND a.retired IS NOT NULL
                ORDER BY a.retired DESC
                LIMIT 1
                """
        )) {

            ps.setString(1, path.toString());

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return buildNodeFromResultSet(rs);
                }
            }
        }
        return null;
    }

    /**
     * True when the same tagid has an active row under a different path. processSourceChange
     * leaves exactly that state behind when it moves a node to a new path.
     */
    private boolean hasActiveNodeAtDifferentPath(
        Connection connection,
        UUID nodeId,
        QualifiedPath path
    ) throws SQLException {
        // Only run once a retired node has been found at this path.
        try (PreparedStatement ps = connection.prepareStatement(
            """
                SELECT 1
                FROM tagdetails
                WHERE tagid = ? AND tagpath != ? AND retired IS NULL
                LIMIT 1
                """
        )) {

            ps.setString(1, nodeId.toString());
            ps.setString(2, path.toString());

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * The update matches the exact old retired value, so only the one version found earlier moves.
     * If that value changed in between, no row is updated.
     */
    private void extendRetiredTime(
        Connection connection,
        UUID nodeId,
        QualifiedPath path,
        Instant oldRetiredTime,
        Instant newRetiredTime
    ) throws SQLException {

        runPrepUpdateQuery(
            connection,
            "UPDATE tagdetails SET retired=? WHERE tagid=? AND tagpath=? AND retired=?\n",
            newRetiredTime.toEpochMilli(),
            nodeId.toString(),
            path.toString(),
            oldRetiredTime.toEpochMilli()
        );
        logger.tracef(
            "Extended retired time for node '%s' at path '%s' to %s",
            nodeId,
            path,
            newRetiredTime
        );
    }

    protected void insertNode(Connection connection, InternalHistoricalNode node) throws SQLException {
        insertNode(connection, node, true);
    }

    /**
     * addToCache is false when the inserted row is a retired historical version that must not
     * replace the active cache entry, as in resolveNodeForPriorTimestamp.
     */
    protected void insertNode(Connection connection, InternalHistoricalNode node, boolean addToCache)
        throws SQLException {

        // retired may be bound as null for an active node. The data type is stored as the int
        // value of the effective type, which buildNodeFromResultSet reads back with
        // getTypeForValue.
        runPrepUpdateQuery(
            connection,
            "INSERT INTO tagdetails(tagid, tagpath, created, retired, datatype) VALUES(?,?,?,?,?)",
            node.nodeId().toString(),
            node.source().toString(),
            node.createdTime().toEpochMilli(),
            node.retiredTime().map(Instant::toEpochMilli).orElse(null),
            node.getEffectiveDataType().getIntValue()
        );

        if (addToCache) {
            addNodeToCache(node);
        }
    }

    /**
     * Retires every active row with this tagid whatever its path. When withSyncId is set, a fresh
     * sync id is used up even if no row matches.
     */
    protected void retireNode(
        Connection connection,
        UUID nodeId,
        Instant retiredTime,
        boolean withSyncId
    ) throws SQLException {

        // Only retireExistingNode passes true, so only source-change retirements reach
        // syncTagRetirements. Versioning retirements for data type or metadata changes keep a null
        // syncid.
        Integer syncId = withSyncId ? incrementAndGetStorageSyncId() : null;
        long retiredEpoch = retiredTime.toEpochMilli();
        String nodeIdStr = nodeId.toString();
        runPrepUpdateQuery(
            connection,
            "UPDATE tagdetails SET retired=?, syncid=? WHERE tagid=? AND retired IS NULL\n",
            retiredEpoch,
            syncId,
            nodeIdStr
        );
    }

    // Special case that will adjust the retired time to properly incorporate the fact that it is retired _at_ this time.
    // When calculating datasets for the front end, retired nodes have their datapoints constrained to the range [created, retired).
    // When deleting retired nodes, however, we need retired time to be _exclusive_ (ie to include datapoints at this time). So subtract a millisecond.
    protected void retireNodeWithBoundaryAdjustment(
        Connection connection,
        UUID nodeId,
        Instant retiredTime,
        boolean withSyncId
    ) throws SQLException {

        // Example: a retirement at 5000 ms is stored as 4999 ms.
        retireNode(connection, nodeId, retiredTime.minusMillis(1), withSyncId);
    }

    /**
     * Matches only the active row with this id and the exact previous created time. If that row
     * was retired or its created time changed, the update touches nothing.
     */
    protected void updateCreatedTimeForNode(
        Connection connection,
        InternalHistoricalNode newNode,
        Instant oldCreatedTime
    ) throws SQLException {

        long newCreatedEpoch = newNode.createdTime().toEpochMilli();
        long oldCreatedEpoch = oldCreatedTime.toEpochMilli();
        String nodeIdStr = newNode.nodeId().toString();
        // newNode carries the new created time. oldCreatedTime locates the row to update.
        runPrepUpdateQuery(
            connection,
            "UPDATE tagdetails SET created=? WHERE tagid=? AND created=? AND retired IS NULL\n",
            newCreatedEpoch,
            nodeIdStr,
            oldCreatedEpoch
        );
    }

    // Common pattern of retiring the current node version and inserting a new one at the same path.
    // Used when metadata or datatype changes to create a new node version.
    protected void retireAndInsertNode(
        Connection connection,
        InternalHistoricalNode node,
        Instant retiredTime
    ) throws SQLException {

        // The retire must come first. retireNode updates every active row with this tagid, and the
        // new version uses the same id, so retiring after the insert would retire the new row too.
        retireNodeWithBoundaryAdjustment(connection, node.nodeId(), retiredTime, false);
        insertNode(connection, node);
    }

    // Loads all current nodes from the database and replaces the cache contents with them.
    private void loadNodeCacheTree() throws SQLException {
        // The rows are read under the db lock and then swapped into the tree under the tree's
        // write lock, so the clear and the refill happen as one step for other users of that lock.
        Collection<InternalHistoricalNode> nodes = withDbLock(() -> {
            try (Connection connection = getConnection()) {
                return loadNodes(connection);
            }
        });

        Integer size = nodeTree.withWriteLock(() -> {
            nodeTree.clear();
            nodes.forEach(InternalHistorian.this::addNodeToCache);
            return nodes.size();
        });

        logger.tracef("Loaded %s nodes into cache", size);
    }

    /**
     * Selects only active rows, each joined with its newest metadata regardless of time, unlike
     * the retirement-bounded join in lookupRetiredNode.
     */
    private Collection<InternalHistoricalNode> loadNodes(Connection connection) throws SQLException {
        ArrayList<InternalHistoricalNode> nodes = new ArrayList<>();

        try (Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(
                """
                    SELECT a.tagid, a.tagpath, a.datatype, a.created, a.retired, m.data
                    FROM tagdetails a
                    LEFT JOIN metadata m ON a.tagid = m.tagid
                        AND m.t_stamp = (
                            SELECT MAX(t_stamp)
                            FROM metadata
                            WHERE tagid = a.tagid
                        )
                    WHERE a.retired IS NULL
                    """
            )) {

            while (rs.next()) {
                nodes.add(buildNodeFromResultSet(rs));
            }
        }

        return nodes;
    }

    /**
     * Expects the columns tagid, tagpath, datatype, created, retired and data. It returns null
     * when the path cannot be parsed. The data type comes from the column, while the interpolation
     * mode comes from the metadata and defaults to Auto.
     */
    @Nullable
    private InternalHistoricalNode buildNodeFromResultSet(ResultSet rs) throws SQLException {
        String strPath = rs.getString("tagpath");
        QualifiedPath path = PathUtils.stringToQualifiedPath(strPath);

        if (path == null) {
            logger.warnf("Failed to load record due to invalid source: %s", strPath);
            return null;
        }

        UUID nodeId = UUID.fromString(rs.getString("tagid"));
        DataType dataType = DataType.getTypeForValue(rs.getInt("datatype"));
        Instant createdTime = Instant.ofEpochMilli(rs.getLong("created"));

        MetadataPoint metadata = createMetadata(rs, path, createdTime);

        // getLong returns 0 for SQL NULL, so both NULL and 0 produce a node with no retired time.
        long retiredTimeMillis = rs.getLong("retired");
        Instant retiredTime = retiredTimeMillis == 0
            ? null
            : Instant.ofEpochMilli(retiredTimeMillis);

        return InternalHistoricalNode.newBuilder()
            .nodeId(nodeId)
            .source(path)
            .dataType(dataType)
            .createdTime(createdTime)
            .retiredTime(retiredTime)
            .metadata(metadata)
            .interpolationMode(extractInterpolationMode(metadata, null))
            .build();
    }

    /**
     * Returns null when no metadata row was joined or when its JSON does not parse. The point's
     * timestamp is the node's created time, not the metadata row's t_stamp.
     */
    @Nullable
    private MetadataPoint createMetadata(ResultSet rs, QualifiedPath path, Instant createdTime) throws SQLException {
        String metadataJson = rs.getString("data");
        if (metadataJson == null) {
            return null;
        }

        PropertySet metadataSet = parseMetadataJson(metadataJson);
        if (metadataSet == null) {
            return null;
        }
        return MetadataPoint.builder()
            .timestamp(createdTime)
            .source(path)
            .values(metadataSet)
            .build();
    }

    /**
     * Does nothing for a node without metadata. Each stored row takes a fresh sync id, so a
     * metadata change gets its own id.
     */
    private void insertMetadata(Connection connection, InternalHistoricalNode node) throws SQLException {
        if (node.metadata().isEmpty()) {
            return;
        }

        MetadataPoint metadata = node.metadata().get();
        int storageSyncId = incrementAndGetStorageSyncId();

        runPrepUpdateQuery(
            connection,
            "INSERT INTO metadata(tagid, t_stamp, data, syncid) VALUES(?,?,?,?)",
            node.nodeId(),
            metadata.timestamp().toEpochMilli(),
            METADATA_GSON.toJson(metadata.value(), PropertySet.class),
            storageSyncId
        );
    }

    /**
     * Malformed JSON is logged and returns null, so callers treat it the same as having no
     * metadata.
     */
    @Nullable
    private PropertySet parseMetadataJson(String metadataJson) {
        try {
            return METADATA_GSON.fromJson(metadataJson, PropertySet.class);
        } catch (JsonSyntaxException e) {
            logger.warnf("Failed to parse metadata JSON: %s", metadataJson, e);
            return null;
        }
    }

    /**
     * Example: metadata with a deadband style uses that style. Without metadata or without the
     * property, the fallback is used, and Auto when the fallback is null.
     */
    private static InterpolationMode extractInterpolationMode(
        @Nullable MetadataPoint metadata,
        @Nullable InterpolationMode fallback
    ) {
        return extractProperty(
            metadata,
            TagHistoryProps.HistoricalDeadbandStyle,
            fallback,
            InterpolationMode.Auto
        );
    }

    /**
     * Same order of choice as extractInterpolationMode, with Float8 as the final default when
     * neither metadata nor fallback supply a type.
     */
    private static DataType extractDataType(@Nullable MetadataPoint metadata, @Nullable DataType fallback) {
        return extractProperty(
            metadata,
            WellKnownTagProps.DataType,
            fallback,
            DataType.Float8
        );
    }

    /**
     * A null from data.get empties the Optional, so a missing property falls through to the
     * fallback and then to defaultValue. Example: no metadata and a fallback of Int4 gives Int4.
     */
    private static <T> T extractProperty(
        @Nullable MetadataPoint metadata,
        Property<T> property,
        @Nullable T fallback,
        T defaultValue
    ) {
        return Optional.ofNullable(metadata)
            .map(MetadataPoint::value)
            .map(data -> data.get(property))
            .orElseGet(() -> Objects.requireNonNullElse(fallback, defaultValue));
    }

    /**
     * Throttled by isMaintenanceNeeded. The time-to-live delete and then the point-limit delete
     * run on one connection under the db lock. lastMaintenanceNano is updated even when getting
     * the connection threw, so the next attempt waits a full interval.
     */
    private void executeMaintenance() {
        if (!isMaintenanceNeeded()) {
            logger.trace("Skipping maintenance, too soon.");
            return;
        }

        logger.trace("Starting maintenance...");
        long start = System.currentTimeMillis();

        withDbLock(() -> {
            try (Connection connection = getConnection()) {
                executeTimeToLiveMaintenance(connection);
                executeMaxPointsMaintenance(connection);
            } catch (Exception e) {
                logger.errorf("Error obtaining connection for maintenance tasks", e);
            }
        });

        if (logger.isDebugEnabled()) {
            logger.debugf("Maintenance completed in '%s'", formatDurationSince(start));
        }

        lastMaintenanceNano = System.nanoTime();
    }

    /**
     * Example: with MAX_MAINTENANCE_MS at 60,000, maintenance runs only once at least
     * 60,000,000,000 ns have passed since the last run.
     */
    private boolean isMaintenanceNeeded() {
        long maxMaintenanceMs = properties.getNonNull(
            InternalHistorianKnownProps.MAX_MAINTENANCE_MS,
            InternalHistorianKnownProps.DEFAULT_MAX_MAINTENANCE_MS
        );

        long elapsedNano = System.nanoTime() - lastMaintenanceNano;
        return TimeUnit.MILLISECONDS.toNanos(maxMaintenanceMs) <= elapsedNano;
    }

    /**
     * Deletes data points, retired node rows and annotations older than now minus the time to
     * live. Example: a ttl of 86,400,000 at now = 1,700,000,000,000 gives a cutoff of
     * 1,699,913,600,000. A ttl of zero or less skips the step.
     */
    private void executeTimeToLiveMaintenance(Connection connection) {
        long ttl = properties.getNonNull(
            InternalHistorianKnownProps.TIME_TO_LIVE_MILLIS,
            InternalHistorianKnownProps.DEFAULT_TTL_MS
        );

        if (ttl <= 0) {
            return;
        }

        try {
            long cutoffTime = System.currentTimeMillis() - ttl;
            int affectedTagData = runPrepUpdateQuery(
                connection,
                "DELETE FROM tagdata WHERE t_stamp<?",
                cutoffTime
            );

            // Active rows have retired NULL, and NULL < cutoff is not true in SQL, so active nodes
            // survive.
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

            logger.debugf(
                """
                    TTL maintenance completed successfully. \
                    Affected node data points: %d. \
                    Affected retired nodes: %d. \
                    Affected annotations: %d.\
                    """,
                affectedTagData,
                affectedTagDetails,
                affectedAnnotations
            );

            // Only tagdata deletions change the point count, so only those adjust the cache.
            if (affectedTagData > 0) {
                updateCountCache(affectedTagData);
            }
        } catch (Exception e) {
            logger.errorf("Error executing TTL maintenance. TTL: %d", ttl, e);
            // After a failure the cached count may no longer match the table, so the next
            // getTotalDataCount recounts.
            queryTotalCount = true;
        }
    }

    /**
     * Keeps roughly the newest MAX_POINTS rows. A limit of zero or less disables the step.
     */
    private void executeMaxPointsMaintenance(Connection connection) {
        long maxPoints = properties.getNonNull(
            InternalHistorianKnownProps.MAX_POINTS,
            InternalHistorianKnownProps.DEFAULT_MAX_POINTS
        );

        if (maxPoints <= 0) {
            return;
        }

        try {
            Long minTS = getMinTimestampForMaxPoints(connection, maxPoints);
            // Example: with a limit of 1000 and a 1000th-newest timestamp of 5000, rows with
            // t_stamp below 4999 are deleted, so rows at 4999 and later stay.
            if (minTS != null && minTS > 0) {
                int affected = runPrepUpdateQuery(
                    connection,
                    "DELETE FROM tagdata WHERE t_stamp<?",
                    minTS - 1
                );

                logger.debugf("Max datapoint maintenance completed successfully. Affected: %d", affected);

                if (affected > 0) {
                    updateCountCache(affected);
                }
            }
        } catch (Exception e) {
            logger.errorf("Error executing max datapoint maintenance. Max points: %d", maxPoints, e);
            queryTotalCount = true;
        }
    }

    /**
     * The inner select takes the newest maxPoints rows and the outer min picks the oldest of them.
     * With fewer rows than the limit that is the oldest row overall, so nothing gets deleted. An
     * empty table gives null.
     */
    private Long getMinTimestampForMaxPoints(Connection connection, long maxPoints) throws SQLException {
        String query = String.format(
            "SELECT min(t_stamp) FROM (SELECT t_stamp FROM tagdata ORDER BY t_stamp DESC LIMIT %d)",
            maxPoints
        );
        return (Long) coerceNullSafe(runPrepScalarQuery(connection, query), Long.class);
    }

    private void updateCountCache(int affectedCount) {
        // Only adjust the cached count while it is still trusted; otherwise the next read re-queries it.
        if (!queryTotalCount) {
            totalCountCache -= affectedCount;
        }
    }

    /**
     * Runs in onStartup after the tables are verified and before the sink is registered, so new
     * sync ids start above those already stored. The syncable starts only after the counter is
     * set.
     */
    protected void initializeSync() throws SQLException {
        Integer currentSyncId = withDbLock(() -> {
            try (Connection connection = getConnection()) {
                return NumberUtils.max(
                    toInteger(runScalarQuery(connection, "SELECT max(syncid) FROM tagdata")),
                    toInteger(runScalarQuery(connection, "SELECT max(syncid) FROM tagdetails")),
                    toInteger(runScalarQuery(connection, "SELECT max(syncid) FROM metadata")),
                    toInteger(runScalarQuery(connection, "SELECT max(syncid) FROM annotations"))
                );
            }
        });

        // Resumes one past the highest sync id found in any of the four tables. For example, a
        // maximum of 41 sets 42, and the first incrementAndGetStorageSyncId call then hands out
        // 43. A maximum of zero or less is kept as is.
        currentSyncId = currentSyncId > 0 ? currentSyncId + 1 : currentSyncId;

        // Published under syncDataLock, the same monitor getStorageSyncId and
        // incrementAndGetStorageSyncId use.
        synchronized (syncDataLock) {
            storageSyncId = currentSyncId;
        }

        logger.debugf("Sync initialized, current storage id = %d", currentSyncId);

        if (historianSyncable != null) {
            historianSyncable.startup();
        }
    }

    /**
     * Rebuilds history sets from the tagdata rows stamped with syncId. Each row is joined to the
     * tagdetails version whose [created, retired) span contains its timestamp, so its path and
     * type are the ones valid at that time. The result is empty when no row carries this exact id.
     */
    private List<TagGroupHistorySet> syncHistorySets(long syncId) {
        // Parsed forms of a stored tag path string
        record ResolvedPathHolder(QualifiedPath qualifiedPath, TagPath tagPath) {
        }

        int currentSyncId = getStorageSyncId();

        return withDbLock(() -> {
            var start = System.currentTimeMillis();
            var historySets = new ArrayList<TagGroupHistorySet>();
            int dataPoints = 0;
            long querySyncId = syncId;

            try (Connection connection = getConnection()) {
                // Checks that the id exists. Since the match is on equality, querySyncId ends up
                // equal to syncId.
                Object syncIdValue = runPrepScalarQuery(
                    connection,
                    "SELECT syncid FROM tagdata WHERE syncid=?",
                    syncId
                );

                if (syncIdValue == null) {
                    logger.debugf(
                        "No valid history data found for requested sync id. Requested: %d, Current: %d",
                        syncId,
                        currentSyncId
                    );

                    return Collections.emptyList();
                }

                querySyncId = toLong(syncIdValue);

                try (PreparedStatement ps = connection.prepareStatement(
                    """
                        SELECT DISTINCT d.numvalue, d.strvalue, d.quality, d.t_stamp, t.tagpath, t.datatype
                              FROM tagdata d
                              JOIN tagdetails t ON t.tagid=d.tagid
                                  AND d.t_stamp >= t.created
                                  AND (t.retired IS NULL OR d.t_stamp < t.retired)
                              WHERE d.syncid=?"""
                )) {

                    ps.setLong(1, querySyncId);

                    // Resolved paths are cached by their string form, since the set of paths is limited.
                    HashMap<String, ResolvedPathHolder> resolvedPaths = new HashMap<>();
                    HashMap<String, BasicTagGroupHistorySet> currentHistorySetByProvider = new HashMap<>();
                    HashMap<String, Set<String>> seenPathsByProvider = new HashMap<>();
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // Create values
                            Object numValue = rs.getObject("numvalue");
                            String strValue = rs.getString("strvalue");
                            QualityCode qualityCode = QualityCode.getQualityFromUserCode(rs.getInt("quality"));

                            // Rows with no numeric value, no string value and Good quality carry
                            // nothing to sync and are skipped.
                            if (numValue == null && strValue == null && qualityCode == QualityCode.Good) {
                                continue;
                            }
                            Instant timestamp = Instant.ofEpochMilli(rs.getLong("t_stamp"));

                            String stringPath = rs.getString("tagpath");
                            DataType dataType = DataType.getTypeForValue(rs.getInt("datatype"));
                            // A stored type code that maps to no DataType is treated as a float.
                            DataTypeClass typeClass = dataType == null ? DataTypeClass.Float : dataType.getTypeClass();

                            // A path that does not parse throws here. The outer catch logs it, and
                            // the method returns only the sets already moved into historySets,
                            // without the still-open per-provider sets.
                            ResolvedPathHolder pathHolder = resolvedPaths.computeIfAbsent(stringPath, k -> {
                                QualifiedPath qualifiedPath = QualifiedPath.parseSafe(k);
                                if (qualifiedPath == null) {
                                    throw new RuntimeException("Invalid path encountered when syncing history data: " + k);
                                }
                                TagPath tagPath = QualifiedPathUtils.toTagPath(qualifiedPath);
                                if (tagPath == null) {
                                    throw new RuntimeException("Invalid path encountered when syncing history data: " + k);
                                }
                                return new ResolvedPathHolder(qualifiedPath, tagPath);
                            });

                            Object value = typeClass == DataTypeClass.String ? strValue : numValue;

                            String systemName = StringUtils.defaultString(pathHolder.tagPath.getSystem());
                            String providerName = StringUtils.defaultString(pathHolder.tagPath.getSource());
                            // Example: system "North" and provider "Default" give the key
                            // "north_default", so sets are split per system and provider
                            // regardless of case.
                            String providerKey = (systemName + "_" + providerName).toLowerCase();
                            String pathKey = stringPath.toLowerCase();
                            Set<String> seenPaths = seenPathsByProvider.computeIfAbsent(providerKey, k -> new HashSet<>());
                            var historySet = currentHistorySetByProvider.get(providerKey);

                            // A history set holds each path (compared case-insensitively) at most once.
                            if (seenPaths.contains(pathKey)) {
                                // The path is already in the current set, so publish what we've collected so far
                                // and start a new history set for this provider.
                                if (historySet != null) {
                                    historySets.add(historySet);
                                }

                                historySet = null;
                                seenPaths.clear();
                            }

                            if (historySet == null) {
                                historySet = new BasicTagGroupHistorySet(systemName, providerName, "_exempt_", 0);
                                currentHistorySetByProvider.put(providerKey, historySet);
                            }

                            seenPaths.add(pathKey);
                            // The interpolation mode comes from the node now cached at this path,
                            // which can be a newer version than the row's. It is then made
                            // concrete for the row's type class.
                            InternalHistoricalNode node = nodeTree.get(pathHolder.qualifiedPath);
                            InterpolationMode interpolationMode = Optional.ofNullable(node)
                                .flatMap(InternalHistoricalNode::interpolationMode)
                                .orElse(InterpolationMode.Auto)
                                .getConcreteMode(typeClass);

                            historySet.add(
                                new PackedHistoricalQualifiedValue(
                                    pathHolder.tagPath,
                                    typeClass,
                                    interpolationMode,
                                    TimestampSource.Value,
                                    new BasicQualifiedValue(value, qualityCode, Date.from(timestamp))
                                )
                            );
                            dataPoints++;
                        }
                        // Each provider's last open set is appended after all rows have been read.
                        // The order among providers follows the HashMap.
                        historySets.addAll(currentHistorySetByProvider.values());
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to retrieve history data for syncing", e);
            }

            if (logger.isDebugEnabled()) {
                logger.debugf(
                    "%d data points to be synced for id '%d', loaded in %s",
                    dataPoints,
                    querySyncId,
                    formatDurationSince(start)
                );
            }

            return historySets;
        });
    }

    @Nullable
    private MetadataPersistentData syncMetadata(long syncId) {
        return withDbLock(() -> {
            long start = System.currentTimeMillis();
            MetadataPersistentData metadata = null;
            try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                    """
                        SELECT DISTINCT b.tagpath, a.t_stamp, a.data FROM metadata a
                        JOIN tagdetails b ON b.tagid=a.tagid
                          AND a.t_stamp >= b.created
                          AND (b.retired IS NULL OR a.t_stamp < b.retired)
                        WHERE a.syncid=?
                        """
                )) {

                statement.setLong(1, syncId);

                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        int i = 1;
                        QualifiedPath path = QualifiedPath.parse(resultSet.getString(i++));
                        Instant timestamp = resultSet.getTimestamp(i++).toInstant();
                        PropertySet value = parseMetadataJson(resultSet.getString(i));

                        if (value != null) {
                            // The data type property is removed from the synced set, so the target
                            // keeps its own data type.
                            value.remove(WellKnownTagProps.DataType);
                            metadata = new MetadataPersistentData(value, QualityCode.Good, timestamp, path);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to retrieve metadata for syncing", e);
            }

            if (logger.isDebugEnabled() && metadata != null) {
                logger.debugf(
                    "Metadata to be synced for id '%s', loaded in %s",
                    syncId,
                    formatDurationSince(start)
                );
            }

            return metadata;
        });
    }

    /**
     * Deleted rows become delete-only annotations, and the others carry type, range and notes.
     * Each path is given a "histprov" component naming this historian before it is sent.
     */
    private AnnotationPersistentData syncAnnotations(long syncId) {
        int currentSyncId = getStorageSyncId();

        return withDbLock(() -> {
            var start = System.currentTimeMillis();
            long querySyncId = syncId;
            AnnotationPersistentData annotations = new AnnotationPersistentData();

            try (Connection connection = getConnection()) {
                Object syncIdValue = runPrepScalarQuery(
                    connection,
                    "SELECT syncid FROM annotations WHERE syncid=?",
                    syncId
                );

                if (syncIdValue == null) {
                    logger.debugf(
                        "No annotations found for requested sync id. Requested: %d, Current: %d",
                        syncId,
                        currentSyncId
                    );

                    return annotations;
                }

                querySyncId = toLong(syncIdValue);

                try (PreparedStatement ps = connection.prepareStatement(
                    """
                        SELECT DISTINCT a.annotationid, b.tagpath, a.deleted, a.type, a.rangestart, a.rangeend, a.data FROM annotations a
                        JOIN tagdetails b ON b.tagid=a.tagid
                          AND a.rangestart >= b.created
                          AND (b.retired IS NULL OR a.rangestart < b.retired)
                        WHERE a.syncid=?"""
                )) {

                    ps.setLong(1, querySyncId);

                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // j walks columns 1 to 7 in select order: annotationid, tagpath,
                            // deleted, type, rangestart, rangeend, data. A deleted row stops after
                            // column 3.
                            int j = 1;
                            Annotation.Builder annotationBuilder = Annotation.newBuilder()
                                .storageId(rs.getString(j++));

                            QualifiedPath path = requireNonNull(
                                QualifiedPath.parse(rs.getString(j++)),
                                "path can't be null"
                            );

                            annotationBuilder.path(path.prepend("histprov", getName()));

                            if (rs.getBoolean(j++)) {
                                annotationBuilder.delete();
                            } else {
                                annotationBuilder.type(rs.getString(j++));
                                annotationBuilder.start(new Date(rs.getLong(j++)));
                                // Checked with getObject because getLong returns 0 for SQL NULL,
                                // which would make an open-ended annotation end at the epoch.
                                annotationBuilder.end(rs.getObject(j) == null ? null : new Date(rs.getLong(j)));
                                j++;
                                annotationBuilder.data(rs.getString(j));
                            }

                            annotations.add(annotationBuilder.build());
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
        });
    }

    /**
     * Gathers rows retired under this sync id and groups their tag paths by system name into one
     * TagRetirementList per system. A path that does not parse throws and ends the read, while one
     * that cannot become a TagPath is skipped.
     */
    private Collection<TagRetirementList> syncTagRetirements(long syncId) {
        int currentSyncId = getStorageSyncId();
        return withDbLock(() -> {
            var start = System.currentTimeMillis();
            long querySyncId = syncId;
            Map<String, TagRetirementList> retiredTags = null;
            int retiredCount = 0;

            try (Connection connection = getConnection()) {
                // Check if there are any retired tags for the given sync id
                Object syncIdValue = runPrepScalarQuery(
                    connection,
                    "SELECT syncid FROM tagdetails WHERE syncid=?",
                    syncId
                );

                if (syncIdValue == null) {
                    logger.debugf(
                        "No retired tags found for requested sync id. Requested: %d, Current: %d",
                        syncId,
                        currentSyncId
                    );
                    return List.of();
                }

                querySyncId = toLong(syncIdValue);

                // Tags to sync have a retired date in that sync set
                try (PreparedStatement ps = connection.prepareStatement(
                    """
                        SELECT tagpath
                        FROM tagdetails
                        WHERE syncid=? AND retired IS NOT NULL
                        """
                )) {

                    ps.setLong(1, querySyncId);

                    HashMap<String, TagPath> retiredPathsCache = new HashMap<>();
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String stringPath = rs.getString(1);
                            TagPath tagPath = retiredPathsCache.computeIfAbsent(stringPath, k -> {
                                QualifiedPath qualifiedPath = QualifiedPath.parseSafe(k);
                                if (qualifiedPath == null) {
                                    throw new RuntimeException("Invalid path encountered when syncing retired tags: " + k);
                                }
                                // computeIfAbsent stores no mapping for a null result, so such a
                                // path is converted again on every row and skipped each time.
                                return QualifiedPathUtils.toTagPath(qualifiedPath);
                            });
                            if (tagPath == null) {
                                continue;
                            }
                            if (retiredTags == null) {
                                retiredTags = new HashMap<>();
                            }
                            String system = StringUtils.defaultString(tagPath.getSystem());
                            retiredTags.computeIfAbsent(system, TagRetirementList::new).add(tagPath);
                            retiredCount++;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Unable to retrieve retired tags for syncing", e);
            }

            if (logger.isDebugEnabled()) {
                logger.debugf(
                    "%d retired tags to be synced for id '%d', loaded in %s",
                    retiredCount,
                    querySyncId,
                    formatDurationSince(start)
                );
            }

            return retiredTags == null
                ? List.of()
                : retiredTags.values();
        });
    }


    private int getStorageSyncId() {
        synchronized (syncDataLock) {
            return storageSyncId;
        }
    }

    /**
     * The log shows the value before the increment. Example: from 42 it logs 42 and returns 43,
     * which is then the current id.
     */
    private int incrementAndGetStorageSyncId() {
        synchronized (syncDataLock) {
            logger.debugf("Sync id incremented: %d", storageSyncId++);
            return storageSyncId;
        }
    }

    /**
     * Sums the distinct sync ids at or above syncId across the four tables, so an id that appears
     * in two tables counts twice. Example: id 50 in both tagdata and metadata adds 2. The sum is
     * stored in lastSyncedIdCount.
     */
    private int getSyncableCount(long syncId) {
        return withDbLock(() -> {
            try (Connection connection = getConnection()) {
                Integer dataCount = toInteger(
                    runPrepScalarQuery(
                        connection,
                        "SELECT count(DISTINCT syncid) FROM tagdata where syncid>=?",
                        syncId
                    )
                );

                Integer detailsCount = toInteger(
                    runPrepScalarQuery(
                        connection,
                        "SELECT count(DISTINCT syncid) FROM tagdetails where syncid>=?",
                        syncId
                    )
                );

                Integer metadataCount = toInteger(
                    runPrepScalarQuery(
                        connection,
                        "SELECT count(DISTINCT syncid) FROM metadata where syncid>=?",
                        syncId
                    )
                );

                Integer annotationsCount = toInteger(
                    runPrepScalarQuery(
                        connection,
                        "SELECT count(DISTINCT syncid) FROM annotations where syncid>=?",
                        syncId
                    )
                );

                lastSyncedIdCount = dataCount + detailsCount + metadataCount + annotationsCount;
            } catch (Exception e) {
                logger.error("Error getting syncable data count.", e);
            }

            return lastSyncedIdCount;
        });
    }

    /**
     * Builds the path as the module transient directory, then the historian type id in lower case,
     * then the sanitized historian name.
     */
    private Path getFilePath() {
        String sanitized = sanitizeFileName(getName());

        return context.getSystemManager()
            .getModuleTransientDir("com.garvozo.historian")
            .resolve(InternalHistorianExtensionPoint.INSTANCE.typeId().toLowerCase(Locale.ROOT))
            .resolve(sanitized);
    }

    /**
     * Example: "Plant A/Line\1" becomes "plant_a_line_1.idb". A name already ending in ".idb" gets
     * no second suffix.
     */
    private String sanitizeFileName(@Nonnull String fileName) {
        var newName = fileName.replaceAll("[\\s/\\\\]", "_").toLowerCase();

        if (!newName.endsWith(".idb")) {
            newName = newName + ".idb";
        }

        return newName;
    }

    @Override
    public List<TagHistoryData> getSyncData(long syncId) {
        ArrayList<TagHistoryData> tagHistoryData = new ArrayList<>();

        MetadataPersistentData metadata = syncMetadata(syncId);
        if (metadata != null) {
            tagHistoryData.add(metadata);
        }

        List<TagGroupHistorySet> historySets = syncHistorySets(syncId);
        tagHistoryData.addAll(historySets);

        AnnotationPersistentData annotations = syncAnnotations(syncId);
        if (!annotations.isEmpty()) {
            tagHistoryData.add(annotations);
        }

        Collection<TagRetirementList> retiredTags = syncTagRetirements(syncId);
        if (!retiredTags.isEmpty()) {
            tagHistoryData.addAll(retiredTags);
        }

        return tagHistoryData;
    }


    @Override
    public int getAvailableCount(long syncId) {
        return getSyncableCount(syncId);
    }

    /**
     * Builds a source change for each active, explicit node under the current system name and
     * applies them through the storage engine. It then records when the old name stopped being
     * current and switches to the new name. Any failed changes are only logged.
     */
    private void onSystemNameUpdate(String newSystemName) {
        Instant now = Instant.now();
        QualifiedPath sysPath = QualifiedPath.of("sys", currentSystemName);

        // Collect every cached node under the current system name.
        Collection<InternalHistoricalNode> nodes = nodeTree.getAllNestedChildren(sysPath);

        List<SourceChangePoint> sourceChangePoints = nodes.stream()
            .filter(Predicate.not(InternalHistoricalNode::isRetired))
            .filter(Predicate.not(InternalHistoricalNode::isImplicit))
            .map(node -> {
                QualifiedPath oldSource = node.source();
                // Replaces the value of the sys component. Example: sys=Old/prov=Default/tag=T
                // becomes sys=New/prov=Default/tag=T.
                QualifiedPath newSource = oldSource.replace("sys", newSystemName);
                return SourceChangePoint.update(oldSource, newSource, now);
            })
            .toList();

        logger.infof(
            "[%s] Applying system source change to %d active nodes: '%s' -> '%s'",
            historianName,
            nodes.size(),
            currentSystemName,
            newSystemName
        );

        StorageResult<SourceChangePoint> result = storageEngine.applySourceChanges(sourceChangePoints);

        if (!result.failedData().isEmpty())
            logger.errorf(
                "[%s] Failed to apply system source change for %d nodes on handling system name update",
                historianName,
                result.failedData().size()
            );

        // Record that old name should be remapped before the timestamp we just now switched over
        systemNameMap.put(currentSystemName, now);

        // Shift up the current system name
        currentSystemName = newSystemName;
    }

    @Override
    protected QualifiedPath reversePath(QualifiedPath path) {
        QualifiedPath ret = super.reversePath(path);

        if (pathAdapter instanceof SysOmittingHistorianPathAdapter) {
            ret = ret.remove("sys");
        }

        return ret;
    }

    /**
     * One write session: one connection with auto-commit off, two lazily prepared insert
     * statements and batched rows. It is used in the order construct, init, store for each point,
     * close, then getResult. Points move from batchedData to pendingData or failedData when a
     * batch runs.
     */
    private class SqliteStorageSession implements AutoCloseable {

        private final LoggerEx logger = InternalHistorian.this.logger;

        // Data is stored this way in case there are bad data points, this way we can return a more accurate storage result.
        private final List<AtomicPoint<?>> pendingData = new ArrayList<>();
        /**
         * Points that threw in store or belonged to a batch that failed. They become the failed
         * part of the StorageResult.
         */
        private final List<AtomicPoint<?>> failedData = new ArrayList<>();
        /**
         * Points added since the last executeBatch call.
         */
        private final List<AtomicPoint<?>> batchedData = new ArrayList<>();

        private Connection c;

        private final long start = System.currentTimeMillis();

        private PreparedStatement insertNumericStatement = null;
        private PreparedStatement insertStringStatement = null;

        private int numCount = 0;
        private int strCount = 0;

        private int batchSize;

        private int submittedBatches = 0;
        private int submittedPoints = 0;

        /**
         * Taking the id in the field initializer means even an empty session uses up one sync id.
         */
        private long storageSyncId = InternalHistorian.this.incrementAndGetStorageSyncId();
        private StorageResult<AtomicPoint<?>> result;

        /**
         * Batches default to 1,000 rows. The connection stays open for the whole session and
         * closes in close().
         */
        private void init() throws SQLException {
            this.batchSize = properties.getNonNull(InternalHistorianKnownProps.MAX_BATCH_SIZE, 1_000);
            this.c = getConnection();
            c.setAutoCommit(false);
            logger.tracef("Initialized storage session with batch size '%d'", batchSize);
        }

        /**
         * Errors are handled per point. A point that throws goes to failedData, and the remaining
         * points are still stored.
         */
        private void store(AtomicPoint<?> dataPoint) {
            try {
                QualifiedPath path = transformPath(dataPoint.source());
                Object value = dataPoint.value();
                int quality = dataPoint.quality().getUserCode();
                Instant timestamp = dataPoint.timestamp();
                DataType dataType = value == null
                    ? null
                    : DataType.getTypeForClass(value.getClass());

                InternalHistoricalNode node = getOrCreateNode(path, dataType, timestamp);
                storeValue(node, value, quality, timestamp.toEpochMilli());
                batchedData.add(dataPoint);
                maybeExecuteBatch();
            } catch (Exception e) {
                logger.errorf("Error storing data point: %s", dataPoint, e);
                failedData.add(dataPoint);
            }
        }

        /**
         * Example: after the system is renamed from A to B at T, a point for sys=A stamped before
         * T is written under sys=B, while one stamped after T stays under A. Then there are three
         * cases: a missing or implicit node is created, an earlier timestamp finds an older
         * version, and a changed type starts a new version.
         */
        private InternalHistoricalNode getOrCreateNode(
            QualifiedPath path,
            DataType dataType,
            Instant timestamp
        ) throws SQLException {
            // Check to see if we need to transform the path name
            String sys = path.getPathComponent("sys");
            if (sys != null) {
                Instant systemNameValidUntil = systemNameMap.get(sys);

                if (systemNameValidUntil != null && timestamp.isBefore(systemNameValidUntil))
                    path = path.replace("sys", currentSystemName);
            }

            InternalHistoricalNode node = findNode(path);

            if (node == null || node.isImplicit()) {
                String nodeStatus = node == null ? "Node not found" : "Node is implicit";
                logger.tracef("%s for path '%s'. Creating new node.", nodeStatus, path);
                return createNewNode(path, dataType, timestamp);
            }

            // The point is older than the node's current version, so it must go to an earlier
            // version or the version's span must grow backward.
            if (timestamp.isBefore(node.createdTime())) {
                // Query the database for an earlier version of this node whose lifetime contains the timestamp.
                // If one exists, use it.
                InternalHistoricalNode previousNode = queryForPriorNode(c, node.nodeId(), timestamp);
                if (previousNode != null) {
                    return previousNode;
                }

                // If we did not find the node within the created->retired range, we need to account for the fact that if the configured
                // datatype differs from the store datatype, a new node is needed, else the existing one should have its created time updated.
                node = resolveNodeForPriorTimestamp(c, node, dataType, timestamp);
            } else if (node.getEffectiveDataType() != dataType) {
                // Normal behavior for data type change while storing new data
                logger.tracef(
                    "Datatype mismatch for path '%s'. Creating new node for datatype: %s -> %s.",
                    path,
                    node.getEffectiveDataType(),
                    dataType
                );

                node = createUpdatedNode(c, node, dataType, timestamp);
            }

            return node;
        }

        /**
         * Example with created = 1000 and a point at 800. With the same type, created moves back
         * to 800 and the cache is updated. With a different type, a version spanning [800, 1000)
         * is inserted without caching, and it receives this point.
         */
        private InternalHistoricalNode resolveNodeForPriorTimestamp(
            Connection c,
            InternalHistoricalNode node,
            DataType dataType,
            Instant timestamp
        ) throws SQLException {

            QualifiedPath path = node.source();
            if (node.getEffectiveDataType() != dataType) {
                // Create new node for datatype change
                logger.tracef(
                    "Node '%s' doesn't exist for timestamp '%s' and datatype differs (%s -> %s). Creating new node with retired time '%s'",
                    path,
                    timestamp,
                    dataType,
                    node.getEffectiveDataType(),
                    node.createdTime()
                );

                InternalHistoricalNode newNode = InternalHistoricalNode.newBuilder(node)
                    .createdTime(timestamp)
                    .retiredTime(node.createdTime())
                    .dataType(dataType)
                    .build();

                insertNode(c, newNode, false);
                return newNode;
            }

            // Update existing node's creation time
            logger.tracef(
                "Node '%s' doesn't exist for given timestamp '%s'. Updating node's creation time to '%s'",
                path,
                timestamp,
                timestamp
            );
            Instant oldCreatedTime = node.createdTime();
            node = InternalHistoricalNode.newBuilder(node)
                .createdTime(timestamp)
                .build();

            updateCreatedTimeForNode(c, node, oldCreatedTime);
            addNodeToCache(node);
            return node;
        }

        /**
         * Finds a version with this id whose span includes the timestamp at both ends, newest
         * created first, joined with metadata at or before the timestamp.
         */
        @Nullable
        private InternalHistoricalNode queryForPriorNode(Connection connection, UUID nodeId, Instant timestamp)
            throws SQLException {

            logger.debugf("Querying for prior node for id '%s' at timestamp '%s'", nodeId, timestamp);
            try (PreparedStatement ps = connection.prepareStatement(
                """
                    SELECT a.tagid, a.tagpath, a.datatype, a.created, a.retired, m.data
                    FROM tagdetails a
                    LEFT JOIN metadata m ON a.tagid = m.tagid
                        AND m.t_stamp = (
                            SELECT MAX(t_stamp)
                            FROM metadata
                            WHERE tagid = a.tagid AND t_stamp <= ?
                        )
                    WHERE a.tagid=? AND (a.created<=? AND a.retired>=?)
                    ORDER BY a.created DESC
                    LIMIT 1
                    """
            )) {

                ps.setLong(1, timestamp.toEpochMilli());
                ps.setString(2, nodeId.toString());
                ps.setLong(3, timestamp.toEpochMilli());
                ps.setLong(4, timestamp.toEpochMilli());

                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        InternalHistoricalNode node = InternalHistorian.this.buildNodeFromResultSet(rs);
                        logger.tracef("Prior node found for id '%s' at timestamp '%s': %s", nodeId, timestamp, node);
                        return node;
                    }
                }
            }
            logger.debugf("No prior node found for id '%s' at timestamp '%s'", nodeId, timestamp);
            return null;
        }

        /**
         * The new version starts at the point's timestamp. retireAndInsertNode stores the old
         * version as retired one millisecond earlier.
         */
        private InternalHistoricalNode createUpdatedNode(
            Connection connection,
            InternalHistoricalNode existingNode,
            DataType dataType,
            Instant createdTime
        ) throws SQLException {

            InternalHistoricalNode node = InternalHistoricalNode.newBuilder(existingNode)
                .dataType(dataType)
                .createdTime(createdTime)
                .build();

            retireAndInsertNode(connection, node, createdTime);
            return node;
        }

        /**
         * The statement is chosen by the node's effective type, not by the value's class, so
         * queries can later read the column that matches the node.
         */
        private void storeValue(
            InternalHistoricalNode node,
            Object value,
            int quality,
            long timestamp
        ) throws SQLException {

            value = prepareValue(node, value);

            if (isSQLiteNumeric(node.getEffectiveDataType())) {
                storeNumericValue(node, value, quality, timestamp);
            } else {
                storeStringValue(node, value, quality, timestamp);
            }
        }

        private Object prepareValue(InternalHistoricalNode node, Object value) {
            // Example: true is stored as 1. A DateTime is stored as its epoch milliseconds, so
            // both go into the numeric column.
            if (node.getEffectiveDataType() == DataType.Boolean && value != null) {
                return TypeUtilities.toBool(value) ? 1 : 0;
            } else if (node.getEffectiveDataType() == DataType.DateTime && value != null) {
                return TypeUtilities.toDate(value).getTime();
            }
            return value;
        }

        private void storeNumericValue(
            InternalHistoricalNode node,
            Object value,
            int quality,
            long timestamp
        ) throws SQLException {

            // Prepared once per session and reused by every batch. close() releases it.
            if (insertNumericStatement == null) {
                insertNumericStatement = c.prepareStatement(
                    "INSERT INTO tagdata(tagid, numvalue, quality, t_stamp, syncid) VALUES(?, ?, ?, ?, ?)"
                );
            }

            addBatch(insertNumericStatement, node, value, quality, timestamp);
            numCount++;
        }

        private void storeStringValue(
            InternalHistoricalNode node,
            Object value,
            int quality,
            long timestamp
        ) throws SQLException {

            if (insertStringStatement == null) {
                insertStringStatement = c.prepareStatement(
                    "INSERT INTO tagdata(tagid, strvalue, quality, t_stamp, syncid) VALUES(?, ?, ?, ?, ?)"
                );
            }

            addBatch(insertStringStatement, node, value, quality, timestamp);
            strCount++;
        }

        private void maybeExecuteBatch() {
            // Counts rows in both statements together. Example: with a batch size of 1000, 600
            // numeric and 400 string rows trigger execution. The new sync id then makes the next
            // batch's rows distinct.
            if (numCount + strCount >= batchSize) {
                logger.tracef("Executing batch of %d values", numCount + strCount);
                submittedPoints += executeBatch();
                storageSyncId = incrementAndGetStorageSyncId();
            }
        }

        /**
         * Flushes the pending batch first, then resolves the node and commits. Rows batched so far
         * and the new tagdetails row are therefore committed before later rows refer to the node.
         */
        protected InternalHistoricalNode createNewNode(
            QualifiedPath path,
            @Nullable DataType dataType,
            Instant timestamp
        ) throws SQLException {

            submittedPoints += executeBatch();

            InternalHistoricalNode node = InternalHistorian.this.resolveOrCreateNode(c, path, dataType, timestamp);
            c.commit();
            return node;
        }

        /**
         * Must agree with prepareValue and with the column choice in loadDataPointsFromRS, or
         * values would land in a column that queries do not read.
         */
        private boolean isSQLiteNumeric(@Nonnull DataType type) {
            // Boolean and date are stored as numbers in SQLite
            return type.isNumeric() || DataType.Boolean == type || DataType.DateTime == type;
        }

        private void addBatch(
            @Nonnull PreparedStatement statement,
            @Nonnull InternalHistoricalNode node,
            @Nullable Object value,
            int quality,
            long timestamp
        ) throws SQLException {

            // The parameter order matches both insert statements: tagid, value, quality, t_stamp,
            // syncid.
            statement.setObject(1, node.nodeId());
            statement.setObject(2, value);
            statement.setObject(3, quality);
            statement.setObject(4, timestamp);
            statement.setObject(5, storageSyncId);
            statement.addBatch();

            if (logger.isTraceEnabled()) {
                logger.tracef(
                    "Added batch for node '%s' with {value: %s, quality: %d, timestamp: %d, syncId: %d}",
                    node.source(),
                    value,
                    quality,
                    timestamp,
                    storageSyncId
                );
            }
        }

        /**
         * Returns the number of rows in the batch when it executes. When it throws, it returns 0
         * and moves the batched points to failedData. The counters and batchedData are reset
         * either way.
         */
        protected int executeBatch() {
            int changed = 0;
            try {
                if (insertNumericStatement != null && numCount > 0) {
                    insertNumericStatement.executeBatch();
                    submittedBatches++;
                }

                if (insertStringStatement != null && strCount > 0) {
                    insertStringStatement.executeBatch();
                    submittedBatches++;
                }

                changed = numCount + strCount;
                logger.tracef("Added batch of %d values", numCount + strCount);
                pendingData.addAll(batchedData);
            } catch (Exception e) {
                //If any part of the batch fails, attempt to write the rest.
                logger.tracef("Error commiting batch of %d values", numCount + strCount);
                failedData.addAll(batchedData);
                return changed;
            } finally {
                numCount = 0;
                strCount = 0;
                batchedData.clear();
            }

            return changed;
        }

        @Override
        public void close() {
            try {
                submittedPoints += executeBatch();
                if (submittedBatches > 0) {
                    c.commit();
                }

                lastSyncedIdCount += submittedPoints;
                totalCountCache += submittedPoints;
                result = StorageResult.of(pendingData, failedData);
            } catch (SQLException e) {
                logger.error("Error storing data", e);
                result = StorageResult.exception(e, failedData);
            } finally {
                DBUtilities.close(insertNumericStatement);
                DBUtilities.close(insertStringStatement);
                DBUtilities.close(c);
            }

            if (logger.isDebugEnabled()) {
                logger.debugf(
                    "Submitted %d points across %d batches in %s",
                    submittedPoints,
                    submittedBatches,
                    formatDurationSince(start)
                );
            }

            executeMaintenance();
        }

        @NotNull
        private StorageResult<AtomicPoint<?>> getResult() {
            return requireNonNull(result);
        }
    }

    // TODO: Consider ReadWriteLocking instead
    private <T, E extends Exception> T withDbLock(CheckedSupplier<T, E> action) throws E {
        // The lock is released in finally, so an action that throws still frees the database for
        // other threads.
        dbLock.lock();
        try {
            return action.get();
        } finally {
            dbLock.unlock();
        }
    }

    private <E extends Exception> void withDbLock(CheckedRunnable<E> action) throws E {
        dbLock.lock();
        try {
            action.run();
        } finally {
            dbLock.unlock();
        }
    }

    /**
     * Write side of the historian. Each apply or store method opens one connection under the db
     * lock and turns each point's success or failure into a StorageResult. Its constructor records
     * the system name and registers the name listener.
     */
    private class SqliteStorageEngine extends AbstractStorageEngine {

        private SqliteStorageEngine() {
            super(
                InternalHistorian.this.context,
                InternalHistorian.this.historianName,
                InternalHistorian.this.logger.createSubLogger(StorageEngine.class),
                InternalHistorian.this.getPathAdapter()
            );

            // Set before the listener is registered, so the listener's comparison never sees a
            // null current name.
            currentSystemName = InternalHistorian.this.context.getSystemPropertiesManager().getSystemName();
            InternalHistorian.this.context.getSystemPropertiesManager().addSystemPropsListener(systemPropertiesListener);
        }

        @Override
        protected StorageResult<SourceChangePoint> applySourceChanges(List<SourceChangePoint> sourceChangePoints) {
            logger.debugf(
                "Processing %d source change points",
                sourceChangePoints.size()
            );
            return withDbLock(() -> {
                try (Connection connection = InternalHistorian.this.getConnection()) {
                    long start = System.currentTimeMillis();
                    Map<Boolean, List<SourceChangePoint>> result = processSourceChanges(
                        sourceChangePoints,
                        connection
                    );
                    if (logger.isDebugEnabled()) {
                        logger.debugf(
                            "Finished storage of %d source changes in %s",
                            sourceChangePoints.size(),
                            formatDurationSince(start)
                        );
                    }
                    return createStorageResult(result);
                } catch (Exception e) {
                    logger.error("Error applying source changes.", e);
                    return StorageResult.exception(e, sourceChangePoints);
                }
            });
        }

        @Override
        protected StorageResult<AnnotationChangePoint> applyAnnotationChanges(
            List<AnnotationChangePoint> annotationChangePoints
        ) {
            logger.debugf(
                "Processing %d annotation change points",
                annotationChangePoints.size()
            );

            return withDbLock(() -> {
                try (Connection connection = InternalHistorian.this.getConnection()) {
                    long start = System.currentTimeMillis();
                    var res = changeAnnotations(connection, annotationChangePoints);
                    if (logger.isDebugEnabled()) {
                        logger.debugf(
                            "Finished storage of %d annotation changes in %s",
                            annotationChangePoints.size(),
                            formatDurationSince(start)
                        );
                    }
                    return createStorageResult(res);
                } catch (Exception e) {
                    logger.error("Error applying annotation changes.", e);
                    return StorageResult.exception(e, annotationChangePoints);
                }
            });
        }

        @Override
        protected StorageResult<AtomicPoint<?>> doStoreAtomic(List<AtomicPoint<?>> atomicPoints) {
            if (atomicPoints.isEmpty()) {
                return StorageResult.none();
            }
            logger.debugf("Processing %d atomic points", atomicPoints.size());

            return withDbLock(() -> {
                var session = new SqliteStorageSession();

                try (session) {
                    session.init();
                    atomicPoints.forEach(session::store);
                } catch (SQLException e) {
                    logger.error("Error storing atomic points.", e);
                    return StorageResult.exception(e, atomicPoints);
                }

                return session.getResult();
            });
        }

        @Override
        protected StorageResult<MetadataPoint> doStoreMetadata(List<MetadataPoint> metadataPoints) {
            logger.debugf("Processing %d metadata points", metadataPoints.size());

            return withDbLock(() -> {
                try (Connection connection = InternalHistorian.this.getConnection()) {
                    long start = System.currentTimeMillis();
                    Map<Boolean, List<MetadataPoint>> result = processMetadata(metadataPoints, connection);

                    if (logger.isDebugEnabled()) {
                        logger.debugf(
                            "Finished storage of %d metadata in %s",
                            metadataPoints.size(),
                            formatDurationSince(start)
                        );
                    }

                    return createStorageResult(result);
                } catch (Exception e) {
                    logger.error("Error storing metadata.", e);
                    return StorageResult.exception(e, metadataPoints);
                }
            });
        }

        @Override
        protected StorageResult<AnnotationPoint> doStoreAnnotations(List<AnnotationPoint> annotationPoints) {
            logger.debugf("Storing %d annotation points", annotationPoints.size());

            return withDbLock(() -> {
                try (Connection connection = InternalHistorian.this.getConnection()) {
                    long start = System.currentTimeMillis();
                    Map<Boolean, List<AnnotationPoint>> result = insertAnnotations(annotationPoints, connection);

                    if (logger.isDebugEnabled()) {
                        logger.debugf(
                            "Finished storage of %d annotations in %s",
                            annotationPoints.size(),
                            formatDurationSince(start)
                        );
                    }

                    return createStorageResult(result);
                } catch (Exception e) {
                    logger.error("Error storing annotations.", e);
                    return StorageResult.exception(e, annotationPoints);
                }
            });
        }

        @Override
        protected boolean isEngineUnavailable() {
            // Unavailable whenever the historian status is not AVAILABLE.
            return ProfileStatus.ERRORED.equals(InternalHistorian.this.getStatus());
        }

        /**
         * Each point is handled on its own. The map's true and false lists feed
         * createStorageResult.
         */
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
         * With no cached node, it creates one from the metadata and stores the metadata. Unchanged
         * metadata is skipped. Otherwise a new version starts at the metadata timestamp. A changed
         * data type retires the old version and inserts the new one, while an unchanged type only
         * updates the cache, and the tagdetails row keeps its created value.
         */
        private void processMetadata(MetadataPoint metadata, Connection connection) throws SQLException {
            QualifiedPath path = InternalHistorian.this.transformPath(metadata.source());
            InternalHistoricalNode node = findNode(path);

            if (node == null) {
                // No node associated with tag.
                // Create a new node, insert metadata, and return.
                node = createNewNode(connection, path, metadata, metadata.timestamp());
                insertMetadata(connection, node);
                return;
            }

            MetadataPoint existingMetadata = node.metadata().orElse(null);
            // Compared by PropertySet equality. Metadata equal to the cached node's is skipped
            // without writing a row.
            if (isMetadataUnchanged(existingMetadata, metadata)) {
                logger.tracef("Node found for source '%s'. Metadata unchanged. Skipping.", path);
                return;
            }

            // Keeps the node's current type when the metadata names none.
            DataType dataType = extractDataType(metadata, node.getEffectiveDataType());
            boolean newDefinition = dataType != node.getEffectiveDataType();
            node = InternalHistoricalNode.newBuilder(node)
                .createdTime(metadata.timestamp())
                .metadata(metadata)
                .interpolationMode(extractInterpolationMode(metadata, node.getEffectiveInterpolationMode()))
                .dataType(dataType)
                .build();

            insertMetadata(connection, node);

            // If the data type of the metadata change we should update the node versioning, such that the datapoints retain their
            // original datatype, based on the datapoints themselves.
            if (newDefinition) {
                retireAndInsertNode(connection, node, metadata.timestamp());
            } else {
                addNodeToCache(node);
            }
        }

        private static boolean isMetadataUnchanged(
            @Nullable MetadataPoint existingMetadata,
            @Nullable MetadataPoint newMetadata
        ) {
            if (existingMetadata == null && newMetadata == null) {
                return true;
            }

            if (existingMetadata == null || newMetadata == null) {
                return false;
            }

            return Objects.equals(existingMetadata.value(), newMetadata.value());
        }

        /**
         * The new node takes its data type from the metadata (default Float8) and its
         * interpolation mode from the metadata (default Auto).
         */
        private InternalHistoricalNode createNewNode(
            Connection connection,
            QualifiedPath path,
            MetadataPoint metadata,
            Instant timestamp
        ) throws SQLException {

            InternalHistoricalNode node = InternalHistoricalNode.newBuilder()
                .nodeId(UUID.randomUUID())
                .source(path)
                .createdTime(timestamp)
                .metadata(metadata)
                .dataType(extractDataType(metadata, null))
                .interpolationMode(extractInterpolationMode(metadata, null))
                .build();

            logger.tracef("Node not found for source '%s'. Creating historical node.", path);
            insertNode(connection, node);
            return node;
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
                true, successfulData,
                false, failedData
            );
        }

        /**
         * Throws when the old path has no cached node, which puts this change in the failed list.
         * It retires the node with a sync id, drops it from the cache, and for a rename inserts
         * the same node id at the new path.
         */
        private void processSourceChange(SourceChangePoint changePoint, Connection connection) throws SQLException {
            QualifiedPath previousPath = InternalHistorian.this.transformPath(changePoint.oldSource());
            QualifiedPath currentPath = changePoint.isRetirement()
                ? null
                : InternalHistorian.this.transformPath(changePoint.newSource());

            logger.debugf(
                "Handling node source change: '%s' -> %s",
                previousPath,
                currentPath == null ? "[RETIRED]" : "'" + currentPath + "'"
            );

            InternalHistoricalNode node = findNode(previousPath);
            if (node == null) {
                throw new IllegalStateException("Unable to find existing node for source '%s'".formatted(previousPath));
            }

            retireExistingNode(connection, node, changePoint.timestamp(), previousPath);

            createNodeIfNotExists(connection, node, currentPath, changePoint.timestamp());
        }

        private void retireExistingNode(
            Connection connection,
            InternalHistoricalNode node,
            Instant timestamp,
            QualifiedPath path
        ) throws SQLException {

            retireNodeWithBoundaryAdjustment(connection, node.nodeId(), timestamp, true);
            logger.tracef("Retired node for source '%s' at time %s", path, timestamp);

            nodeTree.recursiveRemoveWithParent(path);
        }

        private void createNodeIfNotExists(
            Connection connection,
            InternalHistoricalNode existingNode,
            @Nullable QualifiedPath newPath,
            Instant timestamp
        ) throws SQLException {

            // No insert for a retirement, or when the destination already has a cached entry.
            if (newPath == null || findNode(newPath) != null) {
                return;
            }

            // Keeps the same node id at the new path. resolveOrCreateNode later detects that state
            // when data comes in for the old path.
            InternalHistoricalNode node = InternalHistoricalNode.newBuilder(existingNode)
                .source(newPath)
                .createdTime(timestamp)
                .build();

            insertNode(connection, node);
            logger.tracef("Created node for source '%s' at time %s", newPath, timestamp);
        }

        /**
         * One sync id covers the whole call. A source without a cached node is listed as failed
         * without throwing.
         */
        private Map<Boolean, List<AnnotationPoint>> insertAnnotations(
            List<AnnotationPoint> data,
            Connection connection
        ) {
            List<AnnotationPoint> failedData = new ArrayList<>();
            List<AnnotationPoint> successfulData = new ArrayList<>();
            int storageSyncId = incrementAndGetStorageSyncId();

            for (AnnotationPoint ap : data) {
                try {
                    InternalHistoricalNode node = findNode(ap.source());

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
                true, successfulData,
                false, failedData
            );
        }

        private void insertAnnotation(
            Connection connection,
            InternalHistoricalNode node,
            AnnotationPoint annotation,
            long storageSyncId
        ) throws SQLException {

            logger.tracef("Inserting annotation: %s", annotation);
            // rangeend is bound as null for an annotation with no end.
            runPrepUpdateQuery(
                connection,
                "INSERT INTO annotations(annotationid, tagid, type, rangestart, rangeend, data, syncid) VALUES(?,?,?,?,?,?,?)",
                annotation.identifier(),
                node.nodeId(),
                annotation.value().type(),
                annotation.startTime().toEpochMilli(),
                annotation.endTime().map(Instant::toEpochMilli).orElse(null), //May be null
                annotation.value().notes(),
                storageSyncId
            );
        }

        /**
         * One sync id covers every change in the call. A change whose update or delete touched no
         * row is reported as failed.
         */
        private Map<Boolean, List<AnnotationChangePoint>> changeAnnotations(
            Connection connection,
            List<AnnotationChangePoint> data
        ) {
            List<AnnotationChangePoint> failedData = new ArrayList<>();
            List<AnnotationChangePoint> successfulData = new ArrayList<>();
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
                true, successfulData,
                false, failedData
            );
        }

        /**
         * The node lookup only checks that the new source exists. The update itself matches by
         * annotation id and leaves tagid unchanged.
         */
        private boolean changeAnnotation(
            Connection connection,
            AnnotationChangePoint changePoint,
            long storageSyncId
        ) throws SQLException {

            // Deletions, and changes without an updated annotation, mark the annotation deleted
            AnnotationPoint newAnnotationPoint = changePoint.updatedAnnotationPoint();
            if (changePoint.isDeletion() || newAnnotationPoint == null) {
                return deleteAnnotation(connection, changePoint.identifier().toString(), storageSyncId);
            }

            InternalHistoricalNode node = findNode(newAnnotationPoint.source());

            if (node == null) {
                logger.debugf("Node '%s' not found in historian.", newAnnotationPoint.source());
                return false;
            }

            return updateAnnotation(connection, changePoint, storageSyncId);
        }

        /**
         * Marks the row deleted and stamps the sync id instead of removing it, so syncAnnotations
         * can send the deletion on.
         */
        private boolean deleteAnnotation(
            Connection connection,
            String storageId,
            long storageSyncId
        ) throws SQLException {

            logger.tracef("Deleting annotation: %s", storageId);
            return toBool(
                runPrepUpdateQuery(
                    connection,
                    "UPDATE annotations SET deleted=?, syncid=? WHERE annotationid=?",
                    true,
                    storageSyncId,
                    storageId
                )
            );
        }

        private boolean updateAnnotation(
            Connection connection,
            AnnotationChangePoint changePoint,
            long storageSyncId
        ) throws SQLException {

            AnnotationPoint newAnnotationPoint = changePoint.updatedAnnotationPoint();
            // If the new update annotation is null, then delete the annotation
            if (newAnnotationPoint == null) {
                return deleteAnnotation(
                    connection,
                    changePoint.identifier().toString(),
                    storageSyncId
                );
            }

            logger.tracef("Updating annotation: %s", changePoint);
            com.garvozo.historian.common.model.data.Annotation newAnnotationValue =
                newAnnotationPoint.value();
            return toBool(
                runPrepUpdateQuery(
                    connection,
                    "UPDATE annotations SET type=?, rangestart=?, rangeend=?, data=?, syncid=? WHERE annotationid=?",
                    newAnnotationValue.type(),
                    newAnnotationPoint.startTime().toEpochMilli(),
                    newAnnotationPoint.endTime().map(Instant::toEpochMilli).orElse(null),
                    newAnnotationValue.notes(),
                    storageSyncId,
                    changePoint.identifier()
                )
            );
        }

        /**
         * Callers always build the map with both keys, so neither list is null. No failures gives
         * a plain success.
         */
        private static <T> StorageResult<T> createStorageResult(
            Map<Boolean, List<T>> pointResults
        ) {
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

    /**
     * Read side of the historian. Node lookups come from the node tree and values from the tables,
     * each under the db lock. doBrowse resumes a cached browse when the continuation id is still
     * present.
     */
    private class SqliteQueryEngine extends AbstractQueryEngine {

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
            return ProfileStatus.ERRORED.equals(InternalHistorian.this.getStatus());
        }

        @Override
        protected Optional<Integer> doQueryRaw(RawQueryOptions options, RawPointProcessor processor) {
            RawPointQueryExecutor executor = new RawPointQueryExecutor(options, processor);
            return executor.execute();
        }

        @Override
        protected void doBrowse(QualifiedPath root, BrowseFilter filter, BrowsePublisher results) {
            logger.debugf("Browsing historian. {Root: %s, Filter: %s}", root, filter);

            String continuationPoint = filter.getContinuationPoint();

            // A continuation id that has expired or was evicted from the browse cache yields null,
            // so a fresh browse starts from the given root.
            BrowseExecutor browseExecutor = continuationPoint == null
                ? null
                : BrowseExecutor.resumeFromContinuation(continuationPoint, filter, results);

            if (browseExecutor == null) {
                browseExecutor = new BrowseExecutor(root, filter, results, logger);
            }

            browseExecutor.execute();
        }

        @Override
        protected Optional<Integer> doQueryMetadata(MetadataQueryOptions options, MetadataPointProcessor processor) {
            MetadataQueryExecutor executor = new MetadataQueryExecutor(options, processor);
            return executor.execute();
        }

        @Override
        protected Optional<Integer> doQueryAnnotations(AnnotationQueryOptions options, AnnotationPointProcessor processor) {
            AnnotationQueryExecutor executor = new AnnotationQueryExecutor(options, processor);
            return executor.execute();
        }

        @Override
        protected Optional<InternalHistoricalNode> lookupNode(QualifiedPath source) {
            return Optional.ofNullable(InternalHistorian.this.findNode(source));
        }

        @Override
        protected Map<QualifiedPath, InternalHistoricalNode> queryForHistoricalNodes(
            Set<QualifiedPath> sources,
            @Nullable TimeRange timeRange
        ) {
            return Map.of();
        }

        /**
         * Several query keys can resolve to the same node, so a multimap of node id to keys makes
         * every result row go to each of those keys. The stats field gathers seed, post and
         * real-time counts, while execute keeps the total in its own local statistics.
         */
        private class RawPointQueryExecutor {

            private final RawQueryOptions queryOptions;
            private final RawPointProcessor processor;
            private final Multimap<UUID, RawQueryKey> queryKeyMap;
            private final QueryStatistics stats = new QueryStatistics();

            private RawPointQueryExecutor(RawQueryOptions queryOptions, RawPointProcessor processor) {
                this.queryOptions = queryOptions;
                this.processor = processor;
                this.queryKeyMap = LinkedListMultimap.create();
            }

            /**
             * The keys are resolved from the tree before the lock is taken. onComplete runs only
             * on success, and an error goes to the processor's onError and returns empty.
             */
            private Optional<Integer> execute() {
                long queryStart = System.currentTimeMillis();
                var statistics = new QueryStatistics();
                initializeQueryKeyMap();

                return withDbLock(() -> {
                    try (Connection connection = getConnection()) {
                        int count;
                        Optional<TimeRange> timeRange = queryOptions.getTimeRange();

                        if (timeRange.isEmpty()) {
                            // Latest sample query
                            count = executeLatestQuery(connection);
                        } else {
                            // Time based query
                            count = executeTimeBasedQueries( connection, timeRange.get());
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
                                "Querying finished in %s, " +
                                "returned %d total datapoints, " +
                                "including %d post values, " +
                                "%d seed values, " +
                                "and %d realtime values, " +
                                "across %d node ids",
                                formatDurationSince(queryStart),
                                statistics.totalCount,
                                stats.postCount,
                                stats.seedCount,
                                stats.realTimeCount,
                                queryKeyMap.keySet().size()
                            );
                        }
                    }

                    return Optional.of(statistics.totalCount);
                });
            }

            /**
             * Keys with no node or an implicit node get Bad_NotFound and are left out of the map.
             * Resolved keys report the node's data type and interpolation mode to the processor.
             */
            private void initializeQueryKeyMap() {
                DefaultProcessingContext.Builder<RawQueryKey, DataPointType> contextBuilder =
                    DefaultProcessingContext.builder();

                for (RawQueryKey queryKey : queryOptions.getQueryKeys()) {
                    InternalHistoricalNode node = findNode(queryKey.source());

                    if (node == null || node.isImplicit()) {
                        contextBuilder.addPropertyValue(
                            queryKey, HistorianProperties.QUALITY_CODE, QualityCode.Bad_NotFound
                        );
                        continue;
                    }

                    queryKeyMap.put(node.nodeId(), queryKey);
                    contextBuilder.addPropertyValue(
                        queryKey, HistorianProperties.DATA_TYPE, node.getEffectiveDataType()
                    );
                    contextBuilder.addPropertyValue(
                        queryKey, TagHistoryProps.HistoricalDeadbandStyle, node.getEffectiveInterpolationMode()
                    );
                }

                processor.onInitialize(contextBuilder.build());
            }

            private int executeLatestQuery(Connection connection) throws SQLException {
                Set<UUID> nodeIds = queryKeyMap.keySet();
                long beginning = System.currentTimeMillis();

                // The query is built with one placeholder per node id, bound in the key-set order
                // used below.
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

                logDebug("Latest datapoint query", beginning, count, nodeIds.size());
                return count;
            }

            /**
             * Runs up to four steps and sums them: seed values before the start, rows in [start,
             * end), the first stored row at or after the end for qualifying nodes, and live tag
             * reads for qualifying nodes with no stored row after the end.
             */
            private int executeTimeBasedQueries(
                Connection connection,
                TimeRange timeRange
            ) throws SQLException, ExecutionException, InterruptedException {

                int count = 0;
                Set<UUID> nodeIds = queryKeyMap.keySet();

                // Query for seed values if not disabled
                if (!queryOptions.getExtendedProperties().contains(HistorianProperties.NO_SEED_VALUES)) {
                    count += querySeedValues(connection, nodeIds, timeRange.startTime());
                }

                // Query for values within the time range
                count += queryTimeRangeQuery(connection, nodeIds, timeRange);

                // Query for post values (values after end time)
                count += queryPostValues(connection, nodeIds, timeRange.endTime());

                // Query for real-time values
                count += queryRealTimeValues(stats.nodesToRead);

                return count;
            }

            /**
             * One statement is reused for every node. The start bound is set once and only the
             * tagid changes each round, fetching the newest row strictly before the start.
             */
            private int querySeedValues(
                Connection connection,
                Set<UUID> nodeIds,
                Instant seedTime
            ) throws SQLException {

                long beginning = System.currentTimeMillis();

                String query = """
                    SELECT tagid, numvalue, strvalue, quality, t_stamp
                    FROM tagdata
                    WHERE tagid=? AND t_stamp<?
                    ORDER BY t_stamp DESC
                    LIMIT 1""";

                try (PreparedStatement ps = connection.prepareStatement(query)) {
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

            /**
             * The node ids are inlined as quoted strings and the limit applies to the combined
             * result. Example: a return size of 100 across 3 nodes returns at most 100 rows in
             * total.
             */
            private int queryTimeRangeQuery(
                Connection connection,
                Set<UUID> nodeIds,
                TimeRange timeRange
            ) throws SQLException {

                long beginning = System.currentTimeMillis();

                String query = String.format(
                    """
                        SELECT tagid, numvalue, strvalue, quality, t_stamp
                        FROM tagdata WHERE tagid in (%s) and t_stamp>=? and t_stamp<?
                        ORDER BY t_stamp ASC %s""",
                    nodeIds.stream().map(uuid -> "'" + uuid + "'").collect(Collectors.joining(",")),
                    queryOptions.getReturnSize().map(size -> "LIMIT " + size).orElse("")
                );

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

            /**
             * Only nodes that pass shouldReadTag are considered. A node with a stored row at or
             * after the end has that row delivered, sorted by AtomicPoint's natural order, and the
             * others are queued for a live read.
             */
            private int queryPostValues(
                Connection connection,
                Set<UUID> nodeIds,
                Instant endTime
            ) throws SQLException {

                long beginning = System.currentTimeMillis();
                var nodesToRead = new ArrayList<InternalHistoricalNode>();
                var postValues = new ArrayList<AtomicPoint<?>>();
                var pathToNodeId = new HashMap<QualifiedPath, UUID>();
                for (UUID id : nodeIds) {
                    Collection<InternalHistoricalNode> nodesToMaybeRead = getFilteredHistoricalNodes(id);

                    if (!nodesToMaybeRead.isEmpty()) {
                        List<AtomicPoint<?>> values = retrievePostValues(connection, id, endTime);

                        if (values.isEmpty()) {
                            nodesToRead.addAll(nodesToMaybeRead);
                        } else {
                            postValues.addAll(values);
                            nodesToMaybeRead.forEach(node ->
                                pathToNodeId.put(node.source(), node.nodeId())
                            );
                        }
                    }
                }

                stats.postCount = postValues.size();
                stats.nodesToRead = nodesToRead;

                postValues.stream()
                    .sorted()
                    .forEach(value -> {
                        UUID nodeId = pathToNodeId.get(value.source());
                        queryKeyMap.get(nodeId).forEach(def ->
                            processor.onPointAvailable(def, value)
                        );
                    });

                logDebug("Post value query", beginning, stats.postCount, nodeIds.size());
                return stats.postCount;
            }

            /**
             * Reads the current values through the tag manager in the system security context and
             * blocks until they arrive. The values are matched to the nodes by list position.
             */
            private int queryRealTimeValues(List<InternalHistoricalNode> nodesToRead)
                throws ExecutionException, InterruptedException {

                if (nodesToRead.isEmpty()) {
                    return 0;
                }

                long start = System.currentTimeMillis();
                stats.realTimeCount = nodesToRead.size();

                List<com.garvozo.ignition.common.tags.model.TagPath> nodePaths = nodesToRead.stream()
                    .map(InternalHistoricalNode::source)
                    .map(QualifiedPathUtils::toTagPathNew)
                    .toList();

                List<QualifiedValue> vals = context.getTagManager()
                    .readAsync(nodePaths, SecurityContext.systemContext())
                    .get();

                for (int i = 0; i < stats.realTimeCount; i++) {
                    processRealTimeValue(nodesToRead.get(i), vals.get(i));
                }

                logDebug("Loaded realtime post-values", start, stats.realTimeCount, null);
                return stats.realTimeCount;
            }

            private void processRealTimeValue(InternalHistoricalNode node, QualifiedValue qv) {
                // Good live values become Good_Provisional, which marks them as not yet stored.
                // Other qualities pass through unchanged.
                QualityCode q = qv.getQuality().isGood()
                    ? QualityCode.Good_Provisional
                    : qv.getQuality();

                Object v = TypeUtilities.coerce(qv.getValue(), node.getEffectiveDataType().getJavaType());
                Instant ts = qv.getTimestamp().toInstant();
                QualifiedPath source = node.source();
                AtomicPoint<?> dataPoint = DataPointFactory.createAtomicPoint(v, q, ts, source);

                queryKeyMap.get(node.nodeId()).forEach(key ->
                    processor.onPointAvailable(key, dataPoint)
                );
            }

            /**
             * Collecting into a set removes duplicates when several keys resolve to the same node.
             */
            private Collection<InternalHistoricalNode> getFilteredHistoricalNodes(UUID id) {
                return queryKeyMap.get(id).stream()
                    .map(def -> findNode(def.source()))
                    .filter(Objects::nonNull)
                    .filter(this::shouldReadTag)
                    .collect(Collectors.toSet());
            }

            /**
             * Only Analog_Compressed nodes whose version is active right now, created at or before
             * now and not yet retired, qualify for a post value.
             */
            private boolean shouldReadTag(InternalHistoricalNode node) {
                if (!InterpolationMode.Analog_Compressed.equals(node.getEffectiveInterpolationMode())) {
                    return false;
                }

                if (node.createdTime().isAfter(Instant.now())) {
                    return false;
                }

                return node.retiredTime()
                    .map(rt -> rt.isAfter(Instant.now()))
                    .orElse(true);
            }

            private List<AtomicPoint<?>> retrievePostValues(
                Connection connection,
                UUID id,
                Instant endTime
            ) throws SQLException {

                String query = """
                    SELECT tagid, numvalue, strvalue, quality, t_stamp
                    FROM tagdata WHERE tagid=? AND t_stamp>=?
                    ORDER BY t_stamp ASC LIMIT 1""";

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

            /**
             * Each row becomes one point per query key mapped to its node id. Example: 2 keys on
             * one node and 3 rows give 6 points. Without a collector, the points go straight to
             * the processor, and a false return stops reading and returns the count so far.
             */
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

                    // Process for each query key associated with this node
                    for (RawQueryKey queryKey : queryKeyMap.get(nodeId)) {
                        InternalHistoricalNode node = findNode(queryKey.source());
                        DataType dataType = node != null
                            ? node.getEffectiveDataType()
                            : DataType.Float8;

                        // Same column choice as isSQLiteNumeric, so Boolean and DateTime values
                        // are read from numvalue.
                        boolean useNumeric = dataType.isNumeric() ||
                            dataType == DataType.Boolean ||
                            dataType == DataType.DateTime;
                        Object value = TypeUtilities.coerce(
                            useNumeric ? numValue : strValue,
                            dataType.getJavaType()
                        );

                        AtomicPoint<Object> point = DataPointFactory.createAtomicPoint(
                            value, qualityCode, timestamp, queryKey.source()
                        );

                        if (collector != null) {
                            collector.add(point);
                        } else if (!processor.onPointAvailable(queryKey, point)) {
                            // Canceled by processor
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

            private void collectDataPoints(ResultSet rs, Collection<AtomicPoint<?>> points)
                throws SQLException {
                loadDataPointsFromRS(rs, points);
            }

            private void logDebug(String message, long start, int count, @Nullable Integer nodeCount) {
                if (logger.isDebugEnabled()) {
                    logger.debugf(
                        "%s took %s, returned %d values %s",
                        message,
                        formatDurationSince(start),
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
             * Plain counters. nodesToRead carries the nodes from queryPostValues to
             * queryRealTimeValues.
             */
            private static class QueryStatistics {
                int totalCount = 0;
                int seedCount = 0;
                int postCount = 0;
                int realTimeCount = 0;
                List<InternalHistoricalNode> nodesToRead = new ArrayList<>();
            }
        }

        /**
         * Resolves keys without an implicit check. If no key resolves, it reports Bad_NotFound and
         * returns empty. A time-based query binds the range before the node ids.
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
                // Only tags log lines so the lines of one query can be matched up. It is derived
                // from the options' hashCode.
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

                return withDbLock(() -> {
                    try (Connection connection = getConnection()) {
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
                        handleQueryError(
                            "Error parsing qualified source when creating metadata return.",
                            e
                        );
                    } catch (SQLException e) {
                        handleQueryError(
                            String.format("Error running %s metadata query.", queryType.toLowerCase()),
                            e
                        );
                    }

                    return Optional.empty();
                });
            }

            private void initializeQueryKeyMap() {
                DefaultProcessingContext.Builder<MetadataQueryKey, ComplexPointType> contextBuilder =
                    DefaultProcessingContext.builder();

                for (MetadataQueryKey queryKey : options.getQueryKeys()) {
                    InternalHistoricalNode node = findNode(queryKey.identifier());

                    if (node == null) {
                        logger.tracef(
                            "(id=%s) Could not locate node '%s'",
                            queryId,
                            queryKey.identifier()
                        );

                        contextBuilder.addPropertyValue(
                            queryKey, HistorianProperties.QUALITY_CODE, QualityCode.Bad_NotFound
                        );
                        continue;
                    }

                    logger.tracef(
                        "(id=%s) Node id '%s' loaded for source '%s'",
                        queryId,
                        node.nodeId(),
                        node.source()
                    );

                    queryKeys.put(node.nodeId(), queryKey);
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

                // The ids are bound in the same key-set order as the placeholders generated for
                // ids.size().
                Set<UUID> ids = queryKeys.keySet();
                String query = timeRange != null
                    ? Metadata.getTimeBasedMetadataQuery(ids.size())
                    : Metadata.getLatestSampleMetadataQuery(ids.size());

                try (PreparedStatement ps = conn.prepareStatement(query)) {
                    int paramIndex = 1;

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

            /**
             * Columns 1 to 3 are tagid, tagpath and created time, and createMetadata reads the
             * data column by name. Each row is delivered to every key on that node, even when its
             * metadata is null.
             */
            private int executeAndProcessResults(PreparedStatement ps) throws SQLException, IOException {
                int count = 0;

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        UUID id = UUID.fromString(rs.getString(1));
                        QualifiedPath path = QualifiedPath.parse(rs.getString(2));
                        Instant createdTime = Instant.ofEpochMilli(rs.getLong(3));

                        MetadataPoint metadata = createMetadata(rs, path, createdTime);

                        for (MetadataQueryKey key : queryKeys.get(id)) {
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
         * Same key resolution and empty handling as the metadata executor. A latest query binds
         * only node ids, and a ranged query binds the range values first.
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

                    processor.onError(QualityCode.Bad_NotFound);
                    return Optional.empty();
                }

                return withDbLock(() -> {
                    try (Connection connection = getConnection();) {
                        int count;
                        Optional<TimeRange> timeRange = options.getTimeRange();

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
                        logger.errorf(
                            "(id=%s) Error running annotation query.",
                            queryId,
                            e
                        );

                        processor.onError(e);
                    }

                    return Optional.empty();
                });
            }

            private void initializeQueryKeyMap() {
                DefaultProcessingContext.Builder<AnnotationQueryKey, ComplexPointType> contextBuilder =
                    DefaultProcessingContext.builder();

                for (AnnotationQueryKey queryKey : options.getQueryKeys()) {
                    InternalHistoricalNode node = findNode(queryKey.identifier());
                    if (node == null) {
                        logger.tracef(
                            "(id=%s) Could not locate node '%s'",
                            queryId,
                            queryKey.identifier()
                        );

                        contextBuilder.addPropertyValue(
                            queryKey, HistorianProperties.QUALITY_CODE, QualityCode.Bad_NotFound
                        );
                        continue;
                    }

                    logger.tracef(
                        "(id=%s) Node id '%s' loaded for source '%s'",
                        queryId,
                        node.nodeId(),
                        node.source()
                    );
                    queryKeys.put(node.nodeId(), queryKey);
                }

                processor.onInitialize(contextBuilder.build());
            }

            private int executeLatestQuery(Connection connection) throws SQLException {
                int count = 0;
                Set<UUID> nodeIds = queryKeys.keySet();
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

                    // Bound in the order Annotations.getReadQuery lays out its placeholders: the
                    // range twice, a boolean, then one id per node.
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

            /**
             * Columns 1 to 7 are the row id, annotationid, tagid, type, start, end and data. A row
             * without an annotation id gets a new UUID written back on the same connection. Types
             * rejected by the filter give 0 and produce no points.
             */
            private int processResultSet(
                ResultSet rs,
                Connection connection
            ) throws SQLException {

                int id = rs.getInt(1);
                String annotationId = rs.getString(2);
                if (annotationId == null) {
                    // Older rows have no annotation id; assign one and store it
                    annotationId = UUID.randomUUID().toString();
                    runPrepUpdateQuery(
                        connection,
                        Annotations.getUpgradeQuery(),
                        annotationId,
                        id
                    );
                }

                UUID nodeId = UUID.fromString(rs.getString(3));
                String type = rs.getString(4);
                // Only the types the options allow are delivered, as on the Core historian.
                if (options.getTypeFilter() != null && !options.getTypeFilter().isAllowed(type)) {
                    return 0;
                }
                Instant startTime = Instant.ofEpochMilli(rs.getLong(5));
                // Read with getObject and coerced, so an SQL NULL end stays null instead of
                // becoming the epoch.
                Long endLong = (Long) TypeUtilities.coerceNullSafe(rs.getObject(6), Long.class);
                Instant endTime = endLong == null ? null : Instant.ofEpochMilli(endLong);
                String data = rs.getString(7);

                int count = 0;
                for (AnnotationQueryKey key : queryKeys.get(nodeId)) {
                    AnnotationPoint annotation = AnnotationPoint.builder()
                        .identifier(annotationId)
                        .source(InternalHistorian.this.reversePath(key.identifier()))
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
         * Browses the node tree in pages. An executor that reaches the maximum result count is
         * parked in a static cache under its browseId, which doubles as the continuation point. A
         * later call with that id resumes the same iterator.
         */
        private class BrowseExecutor {

            /**
             * Entries expire 10 minutes after being written, and the cache holds at most 100
             * executors. After that, a continuation id is no longer found.
             */
            private static final Cache<String, BrowseExecutor> CURRENT_CACHE =
                CacheBuilder.newBuilder()
                    .expireAfterWrite(10, TimeUnit.MINUTES)
                    .maximumSize(100)
                    .build();

            private final LoggerEx logger;

            private BrowseFilter filter;
            private String browseId;
            private BrowsePublisher publisher;
            private Iterator<InternalHistoricalNode> nodes;

            private QualifiedPath currentRoot;
            private InternalHistoricalNode lastProcessedNode;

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
                this.logger = parentLogger.createSubLogger(".browse");
            }

            private static void addContinuation(String id, BrowseExecutor executor) {
                CURRENT_CACHE.put(id, executor);
            }


            private static void removeContinuation(String id) {
                CURRENT_CACHE.invalidate(id);
            }

            /**
             * The stored executor takes the new filter and publisher, since the caller's previous
             * ones belong to the earlier request.
             */
            private static BrowseExecutor resumeFromContinuation(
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

            /**
             * On resume, iteration goes on with the saved iterator, after the last processed node;
             * the root names that node in the log.
             */
            private void updateCurrentRoot() {
                // Without a processed node, the original root stays.
                if (lastProcessedNode != null) {
                    currentRoot = lastProcessedNode.source();
                }
            }

            private void execute() {
                logger.debugf(
                    "Starting browse operation. {Root: %s, Filter: %s}",
                    currentRoot,
                    filter
                );

                long start = System.currentTimeMillis();
                browse();

                if (logger.isDebugEnabled()) {
                    logger.debugf(
                        "Finished browse operation. {Total: %d, Duration: %s, Continuation: %b}",
                        publisher.getResultCount(),
                        formatDurationSince(start),
                        browseId != null
                    );
                }
            }

            /**
             * The iterator is created once and kept, so a resumed executor continues where it
             * stopped. Stopping on the result limit parks the executor. Running out of nodes or
             * being canceled removes it and clears browseId.
             */
            private void browse() {
                if (nodes == null) {
                    nodes = nodeTree.browse(currentRoot).iterator();
                }

                boolean cacheExecutor = false;
                while (nodes.hasNext() && !publisher.isCanceled()) {
                    if (isMaxResultsReached()) {
                        cacheExecutor = true;
                        break;
                    }

                    InternalHistoricalNode node = nodes.next();
                    processNode(node);
                    lastProcessedNode = node;
                }

                if (cacheExecutor) {
                    publisher.setContinuationPoint(browseId);
                    addContinuation(browseId, this);
                } else {
                    removeContinuation(browseId);
                    browseId = null;
                }
            }

            private boolean isMaxResultsReached() {
                // Example: with a maximum of 50, the check after the 50th result stops the loop
                // and parks the executor for the next page.
                if (filter.hasMaxResults() && publisher.getResultCount() >= filter.getMaxResults()) {
                    logger.debug("Max results reached. Stopping browse operation.");
                    return true;
                }

                return false;
            }

            /**
             * Skips names the filter rejects, and retired nodes unless INCLUDE_RETIRED is set.
             * With a recursive filter and children, a child executor publishes into
             * publisher.recurse, this node's builder is not added, and the child applies its own
             * result-limit check.
             */
            private void processNode(InternalHistoricalNode node) {
                QualifiedPath path = node.source();

                if (!filter.checkNameFilters(path)) {
                    return;
                }

                Instant createdTime = node.createdTime();
                Instant retiredTime = node.retiredTime().orElse(null);

                if (retiredTime == null || filter.getOrDefaultTrait(HistorianBrowseTraits.INCLUDE_RETIRED)) {
                    String lastPathId = path.getLastPathComponentId();
                    String lastPath = path.getLastPathComponent();

                    BrowsePublisher.NodeBuilder b = publisher.newNode(lastPathId, lastPath)
                        .creationTime(createdTime)
                        .retiredTime(retiredTime);

                    Optional<MetadataPoint> meta = node.metadata();
                    boolean includeMeta = Boolean.TRUE.equals(filter.getOrDefaultTrait(HistorianBrowseTraits.INCLUDE_METADATA));

                    if (includeMeta && meta.isPresent()) {
                        b = b.metadata(meta.get());
                    }

                    boolean hasChildren = !nodeTree.getChildren(path).isEmpty();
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
    }

}
