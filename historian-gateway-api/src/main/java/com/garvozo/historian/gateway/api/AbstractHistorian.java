/*
 * Base class that gives a historian its name, context, logger and a path adapter tied to the
 * gateway's system name, and wraps startup and shutdown around subclass hooks. Subclasses override
 * onStartup and onShutdown, not the final lifecycle methods. They use transformPath to normalize
 * incoming paths and reversePath to recover the path a caller first supplied.
 */
package com.garvozo.historian.gateway.api;

import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.historian.gateway.api.paths.StandardHistorianPathAdapter;
import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

public abstract class AbstractHistorian<S extends HistorianSettings> implements Historian<S> {

    protected final LoggerEx logger;
    protected final GatewayContext context;
    protected final QualifiedPathAdapter pathAdapter;

    protected volatile String historianName;
    protected S historianSettings;
    protected boolean started = false;

    protected AbstractHistorian(GatewayContext context, String historianName) {
        this(context, historianName, null);
    }

    protected AbstractHistorian(
        GatewayContext context,
        String historianName,
        @Nullable LoggerEx logger
    ) {
        this.context = Objects.requireNonNull(context, "context cannot be null");
        this.historianName = Objects.requireNonNull(historianName, "historianName cannot be null");

        // The supplier asks the gateway for the system name each time it is called, not once here,
        // so normalization uses whatever name is current at that moment.
        this.pathAdapter = StandardHistorianPathAdapter.of(
            () -> context.getSystemPropertiesManager().getSystemName()
        );

        // A logger is built only when none is passed in; it carries the constructor's name in its
        // MDC and is named after the runtime subclass.
        this.logger = Objects.requireNonNullElseGet(
            logger,
            () -> LoggerEx.newBuilder()
                .mdcContext("historian-name", historianName)
                .build("historian.provider", getClass().getSimpleName())
        );
    }

    @Override
    public QualifiedPathAdapter getPathAdapter() {
        return pathAdapter;
    }

    @Override
    public String getName() {
        return historianName;
    }

    @Override
    public S getSettings() {
        return historianSettings;
    }

    @Override
    public final void startup() throws Exception {
        // If the hook throws, started stays false and nothing is logged, because the exception
        // leaves before those lines run.
        onStartup();
        started = true;
        logger.infof("Historian '%s' started", getName());
    }

    protected void onStartup() throws Exception {}

    @Override
    public final void shutdown() {
        onShutdown();
        started = false;
        logger.infof("Historian '%s' stopped", getName());
    }

    protected void onShutdown() {}

    protected QualifiedPath transformPath(QualifiedPath path) {
        return getPathAdapter().normalize(path);
    }

    protected QualifiedPath reversePath(QualifiedPath path) {
        // An adapted path unwinds to its deepest original, so a path normalized several times maps
        // back to what was first given; any other path comes back unchanged.
        return path instanceof AdaptedQualifiedPath aqp ? aqp.getDeepestOriginalPath() : path;
    }
}
