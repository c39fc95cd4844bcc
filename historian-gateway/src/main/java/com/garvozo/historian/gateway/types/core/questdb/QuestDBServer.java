/*
 * Embeds a QuestDB engine as a lazily created, process-wide singleton and runs SQL against it to
 * list, attach and detach table partitions. getInstance builds the server under a directory
 * derived from the gateway's module transient directory. start then prepares the HTTP resource
 * files and picks a configuration: fixed defaults on Edge, property-driven otherwise. It loads the
 * Cairo engine, wires jobs and the enabled network servers into a worker pool manager, starts that
 * manager and writes a credentials file. shutdown halts the workers before closing the servers and
 * the engine, then clears the singleton so the next getInstance starts a new server. SystemProps
 * flags decide which servers exist, and ServerProps supplies the defaults and credentials both
 * configurations use.
 */
package com.garvozo.historian.gateway.types.core.questdb;

import com.garvozo.historian.gateway.types.core.config.CoreHistorianExtensionPoint;
import com.garvozo.historian.gateway.types.core.tables.types.PartitionInfo;
import com.garvozo.historian.gateway.util.SystemProps;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;

import io.questdb.BuildInformation;
import io.questdb.BuildInformationHolder;
import io.questdb.DefaultMemoryConfiguration;
import io.questdb.DefaultServerConfiguration;
import io.questdb.FactoryProviderFactoryImpl;
import io.questdb.FreeOnExit;
import io.questdb.MemoryConfiguration;
import io.questdb.MemoryConfigurationImpl;
import io.questdb.PropServerConfiguration;
import io.questdb.ServerConfiguration;
import io.questdb.ServerConfigurationException;
import io.questdb.WorkerPoolManager;
import io.questdb.cairo.CairoConfiguration;
import io.questdb.cairo.CairoEngine;
import io.questdb.cairo.DefaultCairoConfiguration;
import io.questdb.cairo.FlushQueryCacheJob;
import io.questdb.cairo.WalJobFactory;
import io.questdb.cairo.security.AllowAllSecurityContext;
import io.questdb.cairo.sql.BindVariableService;
import io.questdb.cairo.sql.RecordCursor;
import io.questdb.cairo.sql.RecordCursorFactory;
import io.questdb.cairo.wal.ApplyWal2TableJob;
import io.questdb.cairo.wal.WalPurgeJob;
import io.questdb.cutlass.Services;
import io.questdb.cutlass.http.DefaultHttpServerConfiguration;
import io.questdb.cutlass.http.HttpFullFatServerConfiguration;
import io.questdb.cutlass.http.HttpServer;
import io.questdb.cutlass.http.HttpServerConfiguration;
import io.questdb.cutlass.json.JsonException;
import io.questdb.cutlass.line.tcp.DefaultLineTcpReceiverConfiguration;
import io.questdb.cutlass.line.tcp.LineTcpReceiver;
import io.questdb.cutlass.line.tcp.LineTcpReceiverConfiguration;
import io.questdb.cutlass.line.udp.DefaultLineUdpReceiverConfiguration;
import io.questdb.cutlass.line.udp.LineUdpReceiverConfiguration;
import io.questdb.cutlass.pgwire.DefaultPGConfiguration;
import io.questdb.cutlass.pgwire.PGConfiguration;
import io.questdb.cutlass.pgwire.PGServer;
import io.questdb.cutlass.text.CopyJob;
import io.questdb.cutlass.text.CopyRequestJob;
import io.questdb.griffin.SqlException;
import io.questdb.griffin.SqlExecutionContext;
import io.questdb.griffin.SqlExecutionContextImpl;
import io.questdb.log.Log;
import io.questdb.log.LogFactory;
import io.questdb.mp.WorkerPool;
import io.questdb.mp.WorkerPoolUtils;
import io.questdb.std.Chars;
import io.questdb.std.FilesFacadeImpl;
import io.questdb.std.Os;
import io.questdb.std.Unsafe;
import io.questdb.std.datetime.microtime.MicrosecondClockImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Main controller for the QuestDB server. Provides endpoints for creating and interacting with the embedded server via
 * SQL. This class is not thread safe, therefore access to the instance from multiple threads must be externally
 * managed.
 */
public class QuestDBServer {

    /**
     * Holds the running server. It is set only after start returns, so it stays null before the
     * first getInstance, after shutdown, and after a start that threw.
     */
    private static final AtomicReference<QuestDBServer> INSTANCE = new AtomicReference<>();
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("questdb.server");

    /**
     * Absolute directory holding conf, public, the database and the credentials file; fixed for
     * the life of this instance.
     */
    private final Path rootDirectory;

    /**
     * Created in start and used by every SQL method here, so partition methods must not run after
     * shutdown has closed it.
     */
    private CairoEngine coreEngine;

    /**
     * Must exist before any setup step below, since WAL jobs and every server register with it;
     * its start launches the worker threads.
     */
    private WorkerPoolManager workerPoolManager;
    /**
     * Each nullable server stays null when its SystemProps flag is off, or when start failed
     * before reaching it; shutdown checks each one.
     */
    @Nullable private PGServer postgresWireServer;

    @Nullable private HttpServer httpServer;
    @Nullable private HttpServer httpMinServer;
    @Nullable private LineTcpReceiver lineTcpServer;

    /**
     * One context for all queries, built with worker count 1 and the allow-all security context,
     * so every SQL method here runs with full rights on shared state.
     */
    private SqlExecutionContext executionContext;

    /**
     * Set from getServerConfiguration in start; read by JobPoolManager's constructor and job
     * setup, so it must be assigned before that manager is created.
     */
    private ServerConfiguration configuration;

    private Log log;

    private QuestDBServer(Path rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * The order matters: files for the HTTP servers are prepared first, then configuration, engine
     * and context, then the pool manager and its jobs and servers, and only then are the workers
     * started.
     */
    private synchronized void start() {

        LOGGER.debug("Starting QuestDB server.");

        // Runs before the first LogFactory.getLog call below, so the property is already set when
        // the QuestDB log is first obtained.
        if (!SystemProps.QUESTDB_LOGGING_ENABLED.getValue()) {
            LOGGER.debug("Disabling QuestDB logging.");
            System.setProperty("out", "");
        }

        log = LogFactory.getLog(QuestDBServer.class);

        var directory = rootDirectory.toFile();
        // A failed mkdirs is only logged; start goes on and later file writes under the root
        // report their own errors.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                LOGGER.errorf("Unable to create parent directory '%s' for QuestDB server.", directory);
            }
        }

        // Runs if either HTTP server is enabled, before the configuration and servers are built,
        // so conf/mime.types and public are on disk when the servers are created.
        if (SystemProps.QUESTDB_HTTP_SERVER_ENABLED.getValue() || SystemProps.QUESTDB_HTTP_MIN_SERVER_ENABLED.getValue()) {
            configureHttpServers();
        }

        try {
            configuration = getServerConfiguration();
        } catch (Exception e) {
            LOGGER.error("Failed to load server configuration properties.", e);
        }

        // Caps native memory at the resolved limit before the engine is created and allocates.
        Unsafe.setRssMemLimit(configuration.getMemoryConfiguration().getResolvedRamUsageLimitBytes());

        try {
            coreEngine = new CairoEngine(configuration.getCairoConfiguration());
            // load reads the existing tables from the database root; the metadata cache is then
            // filled asynchronously, so start does not wait for it.
            coreEngine.load();
            coreEngine.getMetadataCache().onStartupAsyncHydrator();

            // init needs the engine, so it follows engine creation and precedes the context and
            // pool manager that rely on a fully set-up configuration.
            configuration.init(coreEngine, new FreeOnExit());
            executionContext = new SqlExecutionContextImpl(coreEngine, 1)
                .with(AllowAllSecurityContext.INSTANCE);
            workerPoolManager = new JobPoolManager();

            // Every job and server registers with workerPoolManager here; anything registered
            // after workerPoolManager.start below would not be part of that start.
            setupWalApplyJobs();

            setupPgWireServer();

            setupHttpServer();

            setupHttpMinServer();

            setupLineTcpServer();

            workerPoolManager.start(log);
            // Written last, so a credentials file appears only once the servers have been wired
            // and the workers started.
            writeCredentialConfig();
        } catch (RuntimeException | Error e) {
            // Closes whatever was set up before the failing step.
            shutdown();
            // The error reaches getInstance before it stores the server, so INSTANCE stays null
            // and the next getInstance call tries a fresh start.
            throw e;
        }

        LOGGER.debug("QuestDB server has finished starting.");
    }

    /**
     * Closing order: worker pools, then each server, then the engine the servers were built on,
     * then the execution context.
     */
    private synchronized void shutdown() {
        LOGGER.debug("Shutting down QuestDB server.");
        // Workers halt first, so no job runs against the servers or the engine while they are
        // being closed. After a failed start, parts never set up are still null.
        if (workerPoolManager != null) {
            workerPoolManager.halt();
        }

        if (postgresWireServer != null) {
            postgresWireServer.close();
        }

        if (httpServer != null) {
            httpServer.close();
        }

        if (httpMinServer != null) {
            httpMinServer.close();
        }

        if (lineTcpServer != null) {
            lineTcpServer.close();
        }

        if (coreEngine != null) {
            coreEngine.close();
        }
        if (executionContext != null) {
            executionContext.close();
        }
        // Clearing the singleton lets getInstance create and start a new server on its next call.
        INSTANCE.set(null);

        LOGGER.debug("QuestDB server has finished shutdown.");
    }

    /**
     * Synchronized on the class, the same lock as getInstance, so a shutdown and a lazy start made
     * through these two methods never interleave.
     */
    public static synchronized void shutdownInstance() {
        var instance = INSTANCE.get();

        if (instance == null) {
            LOGGER.debugf("Nothing to shut down. QuestDB server is not running.");
            return;
        }

        instance.shutdown();
    }

    /**
     * The first call constructs and starts the server under the class lock; later calls return the
     * same instance until shutdown clears it.
     */
    public static synchronized QuestDBServer getInstance() {

        if (INSTANCE.get() == null) {
            var server = new QuestDBServer(getRootDirectory());
            server.start();
            INSTANCE.set(server);
        }

        return INSTANCE.get();
    }

    /**
     * Returns the engine even after shutdown has closed it; callers should obtain it through
     * getInstance.
     */
    public CairoEngine getCoreEngine() {
        return coreEngine;
    }

    /**
     * Edge gets the shared DefaultServerConfig built once per class load; other editions get a
     * PropServerConfig with empty environment properties, so its values come from the ServerProps
     * defaults passed in its constructor.
     */
    private ServerConfiguration getServerConfiguration() throws JsonException, ServerConfigurationException {
        if (PlatformEdition.isEdge()) {
            return DefaultServerConfig.INSTANCE;
        } else {
            var buildInformation = new BuildInformationHolder(QuestDBServer.class);
            return new PropServerConfig(rootDirectory.toString(), new Properties(), log, buildInformation);
        }
    }

    /**
     * Creates one ApplyWal2TableJob per worker of the shared write pool and pins each to its
     * worker index; with 4 workers, jobs go to indexes 0 to 3. freeOnExit makes the pool close
     * each job when it exits.
     */
    private void setupWalApplyJobs() {
        LOGGER.debug("Setting up WAL table apply jobs.");

        WorkerPool workerPool = workerPoolManager.getSharedPoolWrite(configuration.getWalApplyPoolConfiguration(), WorkerPoolManager.Requester.WAL_APPLY);

        int workerCount = workerPool.getWorkerCount();
        for (int i = 0; i < workerCount; i++) {
            ApplyWal2TableJob applyWal2TableJob = new ApplyWal2TableJob(coreEngine, workerPoolManager.getSharedQueryWorkerCount());
            workerPool.assign(i, applyWal2TableJob);
            workerPool.freeOnExit(applyWal2TableJob);
        }
    }

    /**
     * Creates the PGWire server only when its flag is on, then adds a query-cache flush job for
     * that server to the shared network pool.
     */
    private void setupPgWireServer() {
        if (!SystemProps.QUESTDB_PGWIRE_SERVER_ENABLED.getValue()) {
            LOGGER.debug("PGWire server is disabled. Will not start.");
            return;
        }

        LOGGER.debug("Setting up PGWire server.");

        postgresWireServer = Services.INSTANCE.createPGWireServer(
            configuration.getPGWireConfiguration(),
            coreEngine,
            workerPoolManager
        );

        // re-use network shared pool to flush query cache
        //noinspection resource
        FlushQueryCacheJob flushQueryCacheJob = new FlushQueryCacheJob(
            coreEngine.getMessageBus(),
            null,
            postgresWireServer
        );
        workerPoolManager.getSharedPoolNetwork().assign(flushQueryCacheJob);
    }

    /**
     * Unlike the other servers, this one takes the whole server configuration rather than a single
     * sub-configuration.
     */
    private void setupHttpServer() {
        if (!SystemProps.QUESTDB_HTTP_SERVER_ENABLED.getValue()) {
            LOGGER.debug("HTTP server is disabled. Will not start.");
            return;
        }

        LOGGER.debug("Setting up HTTP server.");

        httpServer = Services.INSTANCE.createHttpServer(
            configuration,
            coreEngine,
            workerPoolManager
        );
    }

    private void setupHttpMinServer() {
        if (!SystemProps.QUESTDB_HTTP_MIN_SERVER_ENABLED.getValue()) {
            LOGGER.debug("HTTP min server is disabled. Will not start.");
            return;
        }

        LOGGER.debug("Setting up HTTP min server.");

        // Built from the min-server sub-configuration; it takes no engine argument, unlike the
        // other servers here.
        httpMinServer = Services.INSTANCE.createMinHttpServer(configuration.getHttpMinServerConfiguration(), workerPoolManager);
    }

    private void setupLineTcpServer() {

        if (!SystemProps.QUESTDB_LINE_TCP_SERVER_ENABLED.getValue()) {
            LOGGER.debug("Line TCP server is disabled. Will not start.");
            return;
        }

        LOGGER.debug("Setting up Line TCP server.");

        // The receiver is created with the engine and registered with the pool manager, like the
        // PGWire server.
        lineTcpServer = Services.INSTANCE.createLineTcpReceiver(configuration.getLineTcpReceiverConfiguration(), coreEngine, workerPoolManager);
    }

    /**
     * Writes the read-only and read-write user names and passwords from ServerProps as
     * pretty-printed JSON to pg_credentials.json under the root, creating or overwriting it. The
     * read-write password is the one ServerProps generated when it loaded, so the file matches
     * what the PGWire server was configured with. A write failure is only logged.
     */
    private static void writeCredentialConfig() {
        var credentialConfig = new JsonObject();
        credentialConfig.addProperty("ro_user", ServerProps.PG_RO_USER.getDefaultValue());
        credentialConfig.addProperty("ro_password", ServerProps.PG_RO_PASSWORD.getDefaultValue());
        credentialConfig.addProperty("rw_user", ServerProps.PG_USER.getDefaultValue());
        credentialConfig.addProperty("rw_password", ServerProps.PG_PASSWORD.getDefaultValue());
        var gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();

        try {
            Files.writeString(getRootDirectory().resolve("pg_credentials.json"), gson.toJson(credentialConfig),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("Failed to write credential config file.", e);
        }
    }

    /**
     * Builds the transient directory of the historian module, then the subdirectory named after
     * the extension point's type id. Lowercasing uses Locale.ROOT so the name does not change with
     * the default locale.
     */
    public static Path getRootDirectory() {
        return IgnitionGateway.get().getSystemManager().getModuleTransientDir("com.garvozo.historian")
            .resolve(CoreHistorianExtensionPoint.INSTANCE.typeId().toLowerCase(Locale.ROOT))
            .toAbsolutePath();
    }

    /**
     * Passing null makes the overload below enumerate every table.
     */
    public List<PartitionInfo> getAllPartitions() throws SqlException {
        return getAllPartitions(null);
    }

    /**
     * With a null name, tables() is queried and column 1 of each row taken as a table name;
     * otherwise only the given table is read. Each table's table_partitions rows are then mapped
     * in order. A database with no tables gives an empty list.
     */
    public List<PartitionInfo> getAllPartitions(String tableName) throws SqlException {
        var partitions = new ArrayList<PartitionInfo>();
        // The mutable list is used only in the null case, since List.of(tableName) is never empty
        // and so is never added to.
        var tables = (tableName == null) ? new ArrayList<String>() : List.of(tableName);

        if (tables.isEmpty()) {
            try (var cursorFactory = coreEngine.select("tables()", executionContext);
                 var cursor = cursorFactory.getCursor(executionContext)) {
                // The cursor reuses one record object, so it is fetched once and read again after
                // each hasNext.
                var rec = cursor.getRecord();
                while (cursor.hasNext()) {
                    tables.add(String.valueOf(rec.getStrA(1)));
                }
            }
        }

        for (var table : tables) {
            // table_partitions takes only a constant table name, so the name is written into the
            // query as a quoted literal rather than bound.
            try (var cursorFactory = coreEngine.select("table_partitions('%s')".formatted(table.replace("'", "''")), executionContext)) {
                try (var cursor = cursorFactory.getCursor(executionContext)) {
                    var rec = cursor.getRecord();
                    while (cursor.hasNext()) {
                        partitions.add(createPartitionInfo(rec, table));
                    }
                }
            }
        }

        return partitions;
    }

    /**
     * Reads columns 2 to 6, 9 and 10 of a table_partitions row by position. A null name becomes
     * "". A timestamp of Long.MIN_VALUE, meaning no value, becomes epoch 0; others go from
     * microseconds to milliseconds, so 1_700_000_000_123_456 becomes 1_700_000_000_123.
     */
    private static PartitionInfo createPartitionInfo(io.questdb.cairo.sql.Record rec, String tableName) {
        var partitionName = Objects.requireNonNullElse(rec.getStrA(2), "").toString();
        // QuestDB timestamps are in microseconds; convert to milliseconds
        long minTimestamp = rec.getTimestamp(3) == Long.MIN_VALUE ? 0 : rec.getTimestamp(3) / 1_000;
        long maxTimestamp = rec.getTimestamp(4) == Long.MIN_VALUE ? 0 : rec.getTimestamp(4) / 1_000;
        long rowCount = rec.getLong(5);
        // Integer division truncates to whole megabytes: 3_000_000 bytes gives 2, and anything
        // under 1_048_576 bytes gives 0.
        long diskSize = rec.getLong(6) / (1024 * 1024);
        boolean active = rec.getBool(9);
        boolean attached = rec.getBool(10);

        return PartitionInfo.builder()
            .table(tableName)
            .name(partitionName)
            .minTimestamp(Instant.ofEpochMilli(minTimestamp))
            .maxTimestamp(Instant.ofEpochMilli(maxTimestamp))
            .numRows(rowCount)
            .diskSizeMb(diskSize)
            .active(active)
            .attached(attached)
            .build();
    }

    /**
     * On Windows it runs BACKUP DATABASE only; elsewhere it creates a checkpoint and releases it
     * at once.
     */
    private void backupDatabase() throws SqlException {
        String command = SystemUtils.IS_OS_WINDOWS ? "BACKUP DATABASE" : "CHECKPOINT CREATE";
        coreEngine.execute(command, executionContext);

        if (SystemUtils.IS_OS_WINDOWS) {
            return;
        }

        coreEngine.execute("CHECKPOINT RELEASE", executionContext);
    }

    /**
     * Adds files recursively, naming each entry by the base path plus the relative path with "/"
     * separators. With base "x/", a file c.txt and a subfolder a holding b.txt give "x/c.txt" and
     * "x/a/b.txt". Empty folders add no entry, and a null listFiles adds nothing.
     */
    private static void addDirToArchive(ZipArchiveOutputStream zipOut, File dir, String basePath) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.isFile()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    var entry = new ZipArchiveEntry(basePath + file.getName());
                    zipOut.putArchiveEntry(entry);
                    IOUtils.copy(fis, zipOut);
                    zipOut.closeArchiveEntry();
                }
            } else if (file.isDirectory()) {
                addDirToArchive(zipOut, file, basePath + file.getName() + "/");
            }
        }
    }

    /**
     * Uses the record's table and partition name, as returned by getAllPartitions.
     */
    public void detachPartition(PartitionInfo partition) throws SqlException {
        detachPartition(partition.table(), partition.name());
    }

    /**
     * The partition name goes inside single quotes and the table name is inserted bare; t with p1
     * gives "ALTER TABLE t DETACH PARTITION LIST 'p1'".
     */
    public void detachPartition(String tableName, String partitionName) throws SqlException {
        String detachQuery = "ALTER TABLE %s DETACH PARTITION LIST '%s'\n"
            .formatted(tableName, partitionName);
        coreEngine.execute(detachQuery, executionContext);
    }

    /**
     * Each name is wrapped in single quotes and joined with commas. Table t with [p1, p2] gives
     * "ALTER TABLE t DETACH PARTITION LIST 'p1', 'p2'". The single-partition forms quote the name
     * the same way.
     */
    public void detachPartitions(String tableName, List<String> partitionNames) throws SqlException {
        String detachQuery = "ALTER TABLE %s DETACH PARTITION LIST %s\n"
            .formatted(tableName, partitionNames.stream().map(name -> "'" + name + "'").collect(Collectors.joining(", ")));
        coreEngine.execute(detachQuery, executionContext);
    }

    public void attachPartition(String tableName, String partitionName) throws SqlException {
        String attachQuery = "ALTER TABLE %s ATTACH PARTITION LIST '%s'\n"
            .formatted(tableName, partitionName);
        coreEngine.execute(attachQuery, executionContext);
    }

    /**
     * Builds the same comma-joined quoted list as detachPartitions, with ATTACH in place of
     * DETACH; t with [p1, p2] gives "ALTER TABLE t ATTACH PARTITION LIST 'p1', 'p2'".
     */
    public void attachPartitions(String tableName, List<String> partitionNames) throws SqlException {
        String attachQuery = "ALTER TABLE %s ATTACH PARTITION LIST %s\n"
            .formatted(tableName, partitionNames.stream().map(name -> "'" + name + "'").collect(Collectors.joining(", ")));
        coreEngine.execute(attachQuery, executionContext);
    }

    /**
     * Classpath locations of the bundled site files. MIME_RESOURCE is both the suffix of the
     * resource path and the destination path under the root, so the file lands at conf/mime.types.
     */
    private static final class FileConstants {
        static final int BUFFER_SIZE = 1<<20; // 1MB
        static final String RESOURCE_PREFIX = "/io/questdb/site/";
        static final String SITE_RESOURCE = "/io/questdb/site/public.zip";
        static final String MIME_RESOURCE = "conf/mime.types";
    }

    /**
     * Both steps skip their work when the target directory already exists, so repeated starts
     * leave earlier files in place.
     */
    public void configureHttpServers() {
        LOGGER.debug("Configuring HTTP servers.");
        setupConfDirectory();
        setupPublicDirectory();
    }

    private void setupConfDirectory() {
        LOGGER.debug("Setting up conf directory.");
        Path confDir = rootDirectory.resolve("conf");

        // The check is on the conf directory, not the file, so an existing conf directory stops
        // mime.types from being copied even if that file is absent.
        if (Files.exists(confDir)) {
            LOGGER.debugf("Conf directory already exists: %s", confDir.toAbsolutePath());
            return;
        }

        try {
            copyMimeResource();
        } catch (IOException e) {
            String message = e.getMessage();
            // Read-only and permission errors are dropped without logging; any other error,
            // including one with a null message, is logged.
            boolean isValidError = message == null ||
                (!message.contains("Read-only file system") && !message.contains("Permission denied"));

            if (isValidError) {
                LOGGER.error("Error copying local configuration", e);
            }
        }
    }

    /**
     * Copies the bundled mime.types to conf/mime.types under the root unless it is already there;
     * a missing resource only logs a warning.
     */
    private void copyMimeResource() throws IOException {
        Path destPath = rootDirectory.resolve(FileConstants.MIME_RESOURCE);

        if (Files.exists(destPath)) {
            LOGGER.debugf("Skipping existing file: %s", destPath);
            return;
        }

        try (InputStream is = getClass().getResourceAsStream(FileConstants.RESOURCE_PREFIX + FileConstants.MIME_RESOURCE)) {
            if (is == null) {
                LOGGER.warnf("Resource not found: %s", FileConstants.MIME_RESOURCE);
                return;
            }

            Files.createDirectories(destPath.getParent());
            Files.copy(is, destPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.debugf("Extracted: %s", destPath);

            try {
                // Owner read and write, group and others read only.
                Set<PosixFilePermission> perms = Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.OTHERS_READ
                );
                Files.setPosixFilePermissions(destPath, perms);
            } catch (UnsupportedOperationException e) {
                destPath.toFile().setWritable(false, false);
                destPath.toFile().setWritable(true, true);
            }
        }
    }

    /**
     * Unpacks the bundled public.zip into public under the root, once; an existing public
     * directory skips extraction. A missing resource logs a warning, and an I/O error is logged
     * without failing start.
     */
    private void setupPublicDirectory() {
        LOGGER.debug("Setting up public directory.");
        Path publicDir = rootDirectory.resolve("public");

        if (Files.exists(publicDir)) {
            LOGGER.debugf("Public directory already exists: '%s'", publicDir.toAbsolutePath());
            return;
        }

        try (InputStream is = getClass().getResourceAsStream(FileConstants.SITE_RESOURCE)) {
            if (is == null) {
                LOGGER.warnf("Could not find resource: %s", FileConstants.SITE_RESOURCE);
                return;
            }

            try (var zip = new ZipInputStream(is)) {
                extractZipEntries(zip, publicDir);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to copy public directory", e);
        }
    }

    /**
     * One 1 MB buffer serves every entry. Directory entries are skipped because copyZipEntry
     * creates parent directories itself. The finally block closes each entry so the stream moves
     * on to the next even when a copy fails.
     */
    private void extractZipEntries(ZipInputStream zip, Path targetDir) throws IOException {
        byte[] buffer = new byte[FileConstants.BUFFER_SIZE];
        ZipEntry entry;

        while ((entry = zip.getNextEntry()) != null) {
            try {
                Path destPath = targetDir.resolve(entry.getName());

                if (entry.isDirectory()) {
                    continue;
                }

                copyZipEntry(zip, destPath, buffer);
            } finally {
                zip.closeEntry();
            }
        }
    }

    /**
     * read returns data from the current entry only, so the loop stops at that entry's end. The
     * output file is created or truncated, and any existing content is replaced.
     */
    private void copyZipEntry(ZipInputStream zip, Path destPath, byte[] buffer) throws IOException {
        Files.createDirectories(destPath.getParent());

        try (OutputStream out = Files.newOutputStream(destPath)) {
            int len;
            while ((len = zip.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }

        LOGGER.debugf("Extracted: %s", destPath);
    }

    /**
     * An inner class, so it reads the outer configuration and coreEngine; start creates it only
     * after both are set.
     */
    protected class JobPoolManager extends WorkerPoolManager {

        private JobPoolManager() {
            super(configuration);
        }

        @Override
        protected void configureWorkerPools(WorkerPool sharedPoolQuery, WorkerPool sharedPoolWrite) {
            try {
                sharedPoolWrite.assign(coreEngine.getEngineMaintenanceJob());

                WorkerPoolUtils.setupQueryJobs(sharedPoolQuery, coreEngine);
                WorkerPoolUtils.setupWriterJobs(sharedPoolWrite, coreEngine);

                var walJobFactory = configuration.getFactoryProvider().getWalJobFactory();

                sharedPoolWrite.assign(walJobFactory.createCheckWalTransactionsJob(coreEngine));

                var walPurgeJob = walJobFactory.createWalPurgeJob(coreEngine);
                // The engine gets the purge job's run lock so it can coordinate with running
                // purges; delaying by half an interval puts the first purge later than the other
                // jobs.
                coreEngine.setWalPurgeJobRunLock(walPurgeJob.getRunLock());
                walPurgeJob.delayByHalfInterval();
                sharedPoolWrite.assign(walPurgeJob);
                sharedPoolWrite.freeOnExit(walPurgeJob);

                CopyJob.assignToPool(coreEngine.getMessageBus(), sharedPoolWrite);

                var copyRootDir = configuration.getCairoConfiguration().getSqlCopyInputRoot();
                // The copy request job is added only when a copy input root is configured. Its
                // worker count is the write pool's workers minus 2, at least 1: 4 workers give 2,
                // and 2 workers give 1.
                if (!Chars.empty(copyRootDir)) {
                    var copyRequestJob = new CopyRequestJob(
                        coreEngine,
                        Math.max(1, sharedPoolWrite.getWorkerCount() - 2)
                    );
                    sharedPoolWrite.assign(copyRequestJob);
                    sharedPoolWrite.freeOnExit(copyRequestJob);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to configure shared pool", e);
            }
        }

    }

    /**
     * Property-driven configuration used outside Edge, built with the ServerProps defaults as its
     * default properties, the standard file facade and microsecond clock.
     */
    private static class PropServerConfig extends PropServerConfiguration {

        /**
         * HTML escaping is off, so characters such as < and = are written as-is in the JSON.
         */
        private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

        public PropServerConfig(String root,
                                Properties envProperties,
                                Log log,
                                BuildInformation buildInformation
        ) throws ServerConfigurationException, JsonException {
            super(root, envProperties, ServerProps.getDefaultProps(), log, buildInformation, FilesFacadeImpl.INSTANCE, MicrosecondClockImpl.INSTANCE, FactoryProviderFactoryImpl.INSTANCE);
        }

        /**
         * Serializes this configuration's fields by reflection through the shared GSON; toJson
         * pretty-prints the same tree.
         */
        public JsonObject toGson() {
            return GSON.toJsonTree(this).getAsJsonObject();
        }

        public String toJson() {
            return GSON.toJson(toGson());
        }

        public static PropServerConfig fromJson(String json) {
            return GSON.fromJson(json, PropServerConfig.class);
        }

    }

    /**
     * Edge configuration made of fixed objects built once when the class loads. The database root
     * comes from getRootDirectory, so loading it needs the gateway's system manager.
     */
    private static class DefaultServerConfig extends DefaultServerConfiguration {

        private static final CairoConfiguration CAIRO_CONFIGURATION = new DefaultCairoConfiguration(getRootDirectory().toString(), null);
        /**
         * isEnabled reads its SystemProps flag on every call, while the port is fixed at 9000.
         */
        private static final HttpFullFatServerConfiguration HTTP_SERVER_CONFIG = new DefaultHttpServerConfiguration(CAIRO_CONFIGURATION) {
            @Override
            public boolean isEnabled() {
                return SystemProps.QUESTDB_HTTP_SERVER_ENABLED.getValue();
            }

            @Override
            public int getBindIPv4Address() {
                return 0x7F000001; // 127.0.0.1
            }

            @Override
            public int getBindPort() {
                return 9000;
            }

            @Override
            public String getDispatcherLogName() {
                return "http-server";
            }
        };
        /**
         * Same as the HTTP server configuration but on port 9003, with its own flag and dispatcher
         * log name.
         */
        private static final HttpFullFatServerConfiguration HTTP_MIN_SERVER_CONFIG = new DefaultHttpServerConfiguration(CAIRO_CONFIGURATION) {
            @Override
            public boolean isEnabled() {
                return SystemProps.QUESTDB_HTTP_MIN_SERVER_ENABLED.getValue();
            }

            @Override
            public int getBindIPv4Address() {
                return 0x7F000001; // 127.0.0.1
            }

            @Override
            public int getBindPort() {
                return 9003;
            }

            @Override
            public String getDispatcherLogName() {
                return "http-min-server";
            }
        };
        /**
         * Binds only to the loopback address and keeps the default port; enabled by its
         * SystemProps flag.
         */
        private static final LineTcpReceiverConfiguration LINE_TCP_CONFIG = new DefaultLineTcpReceiverConfiguration(CAIRO_CONFIGURATION) {
            @Override
            public boolean isEnabled() {
                return SystemProps.QUESTDB_LINE_TCP_SERVER_ENABLED.getValue();
            }

            @Override
            public int getBindIPv4Address() {
                return 0x7F000001; // 127.0.0.1
            }

            @Override
            public String getDispatcherLogName() {
                return "line-tcp";
            }
        };
        /**
         * UDP line ingestion is always disabled here, matching LINE_UDP_ENABLED in ServerProps.
         */
        private static final LineUdpReceiverConfiguration LINE_UDP_CONFIG = new DefaultLineUdpReceiverConfiguration() {
            @Override
            public boolean isEnabled() {
                return false;
            }
        };
        /**
         * Port and enabled flag are read from SystemProps on each call. Credentials come from
         * ServerProps, so they match pg_credentials.json. The read-only user is always on and the
         * security context read-only.
         */
        private static final PGConfiguration PG_CONFIGURATION =  new DefaultPGConfiguration() {
            @Override
            public boolean isEnabled() {
                return SystemProps.QUESTDB_PGWIRE_SERVER_ENABLED.getValue();
            }

            @Override
            public int getBindPort() {
                return SystemProps.QUESTDB_PGWIRE_SERVER_PORT.getValue();
            }

            @Override
            public int getBindIPv4Address() {
                return 0x7F000001; // 127.0.0.1
            }

            @Override
            public String getDefaultPassword() {
                return ServerProps.PG_PASSWORD.getDefaultValue();
            }

            @Override
            public String getReadOnlyPassword() {
                return ServerProps.PG_RO_PASSWORD.getDefaultValue();
            }

            @Override
            public String getReadOnlyUsername() {
                return ServerProps.PG_RO_USER.getDefaultValue();
            }

            @Override
            public boolean isReadOnlyUserEnabled() {
                return true;
            }

            @Override
            public boolean readOnlySecurityContext() {
                return true;
            }
        };
        /**
         * The configured limits and total memory are read once, when the class loads, and resolved
         * into one byte limit. start passes that limit to Unsafe.setRssMemLimit, so later changes
         * to these SystemProps values have no effect until the class is loaded again.
         */
        private static final MemoryConfiguration MEMORY_CONFIG = new DefaultMemoryConfiguration() {
            final long totalSystemMemory = Os.getMemorySizeFromMXBean();
            final long configuredLimitBytes = SystemProps.QUESTDB_RAM_USAGE_LIMIT_BYTES.getValue();
            final long configuredLimitPercent = SystemProps.QUESTDB_RAM_USAGE_LIMIT_PERCENT.getValue();
            final long ramUsageLimit = MemoryConfigurationImpl.resolveRamUsageLimit(
                configuredLimitBytes, configuredLimitPercent, totalSystemMemory);

            @Override
            public long getRamUsageLimitBytes() {
                return configuredLimitBytes;
            }

            @Override
            public long getRamUsageLimitPercent() {
                return configuredLimitPercent;
            }

            @Override
            public long getResolvedRamUsageLimitBytes() {
                return ramUsageLimit;
            }

            @Override
            public long getTotalSystemMemory() {
                return totalSystemMemory;
            }
        };
        // Declared after the configurations above because the constructor reads CAIRO_CONFIGURATION
        private static final DefaultServerConfig INSTANCE = new DefaultServerConfig();

        /**
         * Uses the database root resolved by CAIRO_CONFIGURATION, so both agree on where data
         * lives.
         */
        private DefaultServerConfig() {
            super(CAIRO_CONFIGURATION.getDbRoot());
        }

        @Override
        public HttpFullFatServerConfiguration getHttpServerConfiguration() {
            return HTTP_SERVER_CONFIG;
        }

        @Override
        public LineTcpReceiverConfiguration getLineTcpReceiverConfiguration() {
            return LINE_TCP_CONFIG;
        }

        @Override
        public LineUdpReceiverConfiguration getLineUdpReceiverConfiguration() {
            return LINE_UDP_CONFIG;
        }

        @Override
        public PGConfiguration getPGWireConfiguration() {
            return PG_CONFIGURATION;
        }

        @Override
        public HttpServerConfiguration getHttpMinServerConfiguration() {
            return HTTP_MIN_SERVER_CONFIG;
        }

        @Override
        public MemoryConfiguration getMemoryConfiguration() {
            return MEMORY_CONFIG;
        }

    }

    /**
     * Pairs QuestDB property keys with their defaults. Values taken from SystemProps are read
     * once, when the enum loads, so later changes to those properties do not reach
     * PropServerConfig or the credentials file.
     */
    private enum ServerProps {
        HTTP_ENABLED("QDB_HTTP_ENABLED", SystemProps.QUESTDB_HTTP_SERVER_ENABLED.getValue().toString()),
        HTTP_SECURITY_READONLY("QDB_HTTP_SECURITY_READONLY", "true"),
        HTTP_MIN_ENABLED("QDB_HTTP_MIN_ENABLED", SystemProps.QUESTDB_HTTP_MIN_SERVER_ENABLED.getValue().toString()),
        HTTP_MIN_BIND_TO("QDB_HTTP_MIN_BIND_TO", "127.0.0.1:9003"),
        LINE_UDP_ENABLED("QDB_LINE_UDP_ENABLED", "false"),
        LINE_TCP_ENABLED("QDB_LINE_TCP_ENABLED", SystemProps.QUESTDB_LINE_TCP_SERVER_ENABLED.getValue().toString()),
        METRICS_ENABLED("QDB_METRICS_ENABLED", SystemProps.QUESTDB_METRICS_ENABLED.getValue().toString()),
        PG_ENABLED("QDB_PG_ENABLED", SystemProps.QUESTDB_PGWIRE_SERVER_ENABLED.getValue().toString()),
        PG_INSERT_CACHE_ENABLED("QDB_PG_INSERT_CACHE_ENABLED", "false"),
        PG_UPDATE_CACHE_ENABLED("QDB_PG_UPDATE_CACHE_ENABLED", "false"),
        PG_SECURITY_READONLY("QDB_PG_SECURITY_READONLY", "true"),
        PG_NET_BIND_TO("QDB_PG_NET_BIND_TO", "127.0.0.1:" + SystemProps.QUESTDB_PGWIRE_SERVER_PORT.getValue()),
        PG_RO_USER_ENABLED("QDB_PG_READONLY_USER_ENABLED", "true"),
        PG_RO_USER("QDB_PG_READONLY_USER", "user"),
        PG_RO_PASSWORD("QDB_PG_READONLY_PASSWORD", "ignition"),
        PG_USER("QDB_PG_USER", "admin"),
        /**
         * Generated once per enum load, so it differs each time the class loads and the
         * credentials file is rewritten to match.
         */
        PG_PASSWORD("QDB_PG_PASSWORD", generateRandomPassword()),
        CAIRO_ROOT("QDB_CAIRO_ROOT", "db"),
        TELEMETRY_DISABLE_COMPLETELY("QDB_TELEMETRY_DISABLE_COMPLETELY", "true"),
        TELEMETRY_ENABLED("QDB_TELEMETRY_ENABLED", "false"),
        RAM_USAGE_LIMIT_BYTES("QDB_RAM_USAGE_LIMIT_BYTES", SystemProps.QUESTDB_RAM_USAGE_LIMIT_BYTES.getValue().toString()),
        RAM_USAGE_LIMIT_PERCENT("QDB_RAM_USAGE_LIMIT_PERCENT", SystemProps.QUESTDB_RAM_USAGE_LIMIT_PERCENT.getValue().toString());

        private final String key;
        private final String defaultValue;

        ServerProps(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getKey() {
            return key;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        /**
         * toMap would throw on a duplicate key or a null value; every key here is distinct and
         * every default is non-null, so the map holds one entry per constant.
         */
        private static Map<String,String> getDefaultProps() {
            return Arrays.stream(values()).collect(Collectors.toMap(ServerProps::getKey, ServerProps::getDefaultValue));
        }

        /**
         * 32 random bytes encoded as URL-safe Base64 without padding give a 43-character password,
         * since 32 bytes make 256 bits at 6 bits per character.
         */
        private static String generateRandomPassword() {
            SecureRandom random = new SecureRandom();
            byte[] randomBytes = new byte[32];
            random.nextBytes(randomBytes);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
        }

    }


}
