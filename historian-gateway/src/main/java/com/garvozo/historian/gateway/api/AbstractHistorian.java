package com.garvozo.historian.gateway.api;

import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.historian.gateway.api.paths.StandardHistorianPathAdapter;
import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract base class for {@link Historian} implementations providing common infrastructure
 * for logging, state management, and path adapter functionality.
 *
 * <h2>Design Pattern</h2>
 * <p>This class follows the <em>Template Method</em> pattern:
 * <ul>
 *   <li>{@link #startup()} and {@link #shutdown()} manage lifecycle, calling hook methods</li>
 *   <li>Subclasses override {@link #onStartup()} and {@link #onShutdown()} for custom init/cleanup</li>
 * </ul>
 *
 * <h2>Usage</h2>
 * <pre>{@code
 * public class MyHistorian extends AbstractHistorian<MyHistorianSettings> {
 *
 *     public MyHistorian(GatewayContext context, String name) {
 *         super(context, name);
 *     }
 *
 *     @Override
 *     protected void onStartup() throws Exception {
 *         // Initialize connections, caches, background threads, etc.
 *     }
 *
 *     @Override
 *     protected void onShutdown() {
 *         // Clean up resources
 *     }
 * }
 * }</pre>
 *
 * <h2>Thread Safety</h2>
 * <p>Thread safety is the responsibility of subclass implementations. The lifecycle methods
 * are not synchronized.
 *
 * <h2>Path Adapters</h2>
 * <p>This class provides infrastructure for {@link QualifiedPathAdapter} implementations that
 * transform {@link QualifiedPath} instances. The default is {@link StandardHistorianPathAdapter}.
 * Custom path adapters should transform paths to match the historian backend's storage schema.
 *
 * @param <S> the concrete type of {@link HistorianSettings} used by this provider
 */
public abstract class AbstractHistorian<S extends HistorianSettings> implements Historian<S> {

    /** Logger instance with MDC context including historian name. */
    protected final LoggerEx logger;

    /** Gateway context providing access to gateway services. */
    protected final GatewayContext context;

    /** The name of this historian as configured in the gateway. */
    protected String historianName;

    /** Current configuration settings. */
    protected S historianSettings;

    /** Indicates whether this historian is currently started and operational. */
    protected boolean started = false;

    /**
     * Constructs a new AbstractHistorian with default logging.
     *
     * <p>Creates a logger using {@code LoggerEx.newBuilder()} with MDC context
     * containing the historian name. The MDC can be used to correlate all log
     * messages from this historian instance.
     *
     * @param context the Gateway context
     * @param historianName the name of this historian as configured in the gateway
     * @throws NullPointerException if context or historianName is null
     */
    protected AbstractHistorian(GatewayContext context, String historianName) {
        // Passing null makes the other constructor build the default logger tagged with the
        // historian name.
        this(context, historianName, null);
    }

    /**
     * Constructs a new AbstractHistorian with a custom logger.
     *
     * <p>Allows passing a custom logger instance for subclass-specific logging.
     *
     * @param context the Gateway context
     * @param historianName the name of this historian as configured in the gateway
     * @param baseLogger an optional logger to use (or null for default)
     * @throws NullPointerException if context or historianName is null
     */
    protected AbstractHistorian(GatewayContext context, String historianName,
            @Nullable LoggerEx baseLogger) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.historianName = Objects.requireNonNull(historianName, "historianName cannot be null");

        // requireNonNullElse evaluates its second argument first, so the default logger is always
        // built, even when baseLogger is given. A supplied logger does not get the historian-name
        // MDC entry. The logger is named after the concrete subclass, because getClass() is
        // resolved at run time.
        this.logger = Objects.requireNonNullElse(baseLogger, LoggerEx.newBuilder()
                .mdcContext("historian-name", historianName)
                .build("historian.provider",
                        getClass().getSimpleName()));
    }

    /**
     * {@inheritDoc}
     *
     * <p>Default implementation returns {@link StandardHistorianPathAdapter#INSTANCE}.
     * Subclasses can override to provide custom path adaptation.
     *
     * @return the standard path adapter (never {@code null})
     */
    @Override
    public QualifiedPathAdapter getPathAdapter() {
        return StandardHistorianPathAdapter.INSTANCE;
    }

    /**
     * {@inheritDoc}
     *
     * @return the historian name as configured in the gateway
     */
    @Override
    public String getName() {
        // historianName is not final, so a subclass may rename the historian after construction.
        return historianName;
    }

    /**
     * {@inheritDoc}
     *
     * @return the current historian configuration settings, or {@code null} if none are set
     */
    @Override
    public S getSettings() {
        // This class never assigns historianSettings, so this stays null until a subclass sets it.
        return historianSettings;
    }

    /**
     * Starts this historian by calling {@link #onStartup()} and setting the started flag.
     *
     * <p>This method is final - subclasses must override {@link #onStartup()} instead
     * to perform custom initialization. This ensures consistent lifecycle management and
     * logging across all historian implementations.
     *
     * <p>On successful startup, sets {@link #started} to {@code true} and logs an info message
     * including the historian name.
     *
     * <p>If {@link #onStartup()} throws an exception, the exception is propagated and
     * {@link #started} is not set.
     *
     * @throws Exception if the historian fails to start (propagated from {@link #onStartup()})
     */
    @Override
    public final void startup() throws Exception {
        // started is set only after onStartup returns. If onStartup throws, started keeps its
        // earlier value and no start message is logged.
        onStartup();
        // Nothing checks the current state, so a second startup call runs onStartup again.
        started = true;
        logger.infof("Historian '%s' started", getName());
    }

    /**
     * Hook called during {@link #startup()} for provider-specific initialization.
     *
     * <p>Override this method to perform custom startup logic such as:
     * <ul>
     *   <li>Establishing database connections or connection pools</li>
     *   <li>Validating configuration settings</li>
     *   <li>Starting background threads or scheduled tasks</li>
     *   <li>Registering with external services</li>
     * </ul>
     *
     * <p>The default implementation does nothing.
     *
     * @throws Exception if startup fails for any reason (will prevent {@link #started} from being set to {@code true})
     */
    protected void onStartup() throws Exception {
        // Default: no-op
    }

    /**
     * Shuts down this historian by calling {@link #onShutdown()} and clearing the started flag.
     *
     * <p>This method is final - subclasses must override {@link #onShutdown()} instead
     * to perform custom cleanup. This ensures consistent lifecycle management and
     * logging across all historian implementations.
     *
     * <p>After shutdown, sets {@link #started} to {@code false} and logs an info message
     * including the historian name.
     */
    @Override
    public final void shutdown() {
        // If onShutdown throws an unchecked exception, started stays true and the stop message is
        // skipped.
        onShutdown();
        started = false;
        logger.infof("Historian '%s' stopped", getName());
    }

    /**
     * Hook called during {@link #shutdown()} for provider-specific cleanup.
     *
     * <p>Override this method to perform custom shutdown logic such as:
     * <ul>
     *   <li>Closing database connections or connection pools</li>
     *   <li>Stopping background threads or scheduled tasks</li>
     *   <li>Flushing caches or pending writes to external systems</li>
     *   <li>Deregistering from external services</li>
     * </ul>
     *
     * <p>Implementations should handle exceptions gracefully and continue with
     * best-effort cleanup.
     *
     * <p>The default implementation does nothing.
     */
    protected void onShutdown() {
        // Default: no-op
    }

    /**
     * Transforms a path using the configured {@link QualifiedPathAdapter}.
     *
     * <h2>Purpose</h2>
     * <p>The historian's storage schema may differ from the gateway's internal representation.
     * This method applies the path adapter transformation to convert a path to storage-compatible
     * format. Paths that are already an {@link AdaptedQualifiedPath} are returned as-is.
     *
     * <h2>Thread Safety</h2>
     * <p>This method is thread-safe when {@link #getPathAdapter()} returns a thread-safe adapter.
     *
     * @param path the path to transform
     * @return the path itself if it is already an {@link AdaptedQualifiedPath}, otherwise the path
     *         normalized by the path adapter
     * @see #reversePath(QualifiedPath)
     * @see QualifiedPathAdapter#normalize(QualifiedPath)
     */
    protected QualifiedPath transformPath(QualifiedPath path) {
        // Already adapted paths are returned without re-transforming
        if (path instanceof AdaptedQualifiedPath aqp) {
            // Returning the adapted path as-is keeps the adapter from being applied twice to one
            // path.
            return aqp;
        }
        // Otherwise, normalize with the path adapter
        return getPathAdapter().normalize(path);
    }

    /**
     * Reverses a path transformation applied by {@link #transformPath(QualifiedPath)}.
     *
     * <h2>Purpose</h2>
     * <p>When returning paths to callers (e.g., in query results), they should be given in the
     * gateway's representation. For an {@link AdaptedQualifiedPath} this returns its original path;
     * any other path is returned unchanged.
     *
     * @param path the path to reverse
     * @return the original path if {@code path} is an {@link AdaptedQualifiedPath},
     *         otherwise {@code path} unchanged
     * @see #transformPath(QualifiedPath)
     */
    protected QualifiedPath reversePath(QualifiedPath path) {
        // Adapted paths are unwrapped to their original path
        if (path instanceof AdaptedQualifiedPath aqp) {
            // Only AdaptedQualifiedPath can be unwrapped. An adapter whose normalize returns a
            // plain QualifiedPath gives back a path that this method returns unchanged.
            return aqp.getOriginalPath();
        }
        // Non-adapted paths are returned unchanged
        return path;
    }
}
