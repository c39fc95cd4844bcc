/*
 * Serves read-permission statistics for the manager's internal historians at the
 * /edgehistorian/stats route. mount registers a list handler that turns each historian into one
 * record holding its name, total and maximum record counts, oldest timestamp and time until
 * pruning. The records are serialized with the shared Gson instance, and results can be searched
 * on the provider field.
 */
package com.garvozo.historian.gateway.web;

import com.garvozo.historian.gateway.HistorianManagerImpl;
import com.garvozo.historian.gateway.types.internal.InternalHistorian;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.jspecify.annotations.Nullable;

public final class EdgeHistorianStatsRoutes {

    private static final Gson GSON = new GsonBuilder().create();

    private final HistorianManagerImpl historianManager;

    public EdgeHistorianStatsRoutes(HistorianManagerImpl historianManager) {
        this.historianManager = historianManager;
    }

    public void mount(RouteGroup routes) {
        // The item schema is derived from the record type, so its component names are the field
        // names clients search and receive.
        routes.newRoute("/edgehistorian/stats")
                .itemListHandler(this::getAllInternalHistorianStats)
                .itemSchema(SchemaUtil.fromType(EdgeHistorianStatsRecord.class))
                .itemSerializer(GSON)
                .searchFields("provider")
                .requirePermission(PermissionType.READ)
                .mount();
    }

    /**
     * Reads the historians fresh on every request; a manager with no internal historians yields an
     * empty list.
     */
    private List<EdgeHistorianStatsRecord> getAllInternalHistorianStats(RequestContext request, HttpServletResponse response) {
        return historianManager.getInternalHistorians().stream()
                .map(historian -> EdgeHistorianStatsRecord.from(historian.getName(), historian))
                .toList();
    }

    /**
     * Both nullable components are null when the historian returns an empty Optional for them.
     */
    private record EdgeHistorianStatsRecord(String provider,
                                            long totalRecords,
                                            long maxRecords,
                                            @Nullable Long oldestTimestamp,
                                            @Nullable Long timeUntilPruneMillis) {
        static EdgeHistorianStatsRecord from(String provider, InternalHistorian historian) {
            // Read once so the stored value and the prune-time calculation below use the same
            // timestamp, including when it is null.
            @Nullable Long oldestTimestamp = historian.getOldestTimestamp().orElse(null);
            return new EdgeHistorianStatsRecord(
                    provider,
                    historian.getTotalDataCount(),
                    historian.getMaxRecords(),
                    oldestTimestamp,
                    historian.getTimeUntilPruneMillis(oldestTimestamp).orElse(null)
            );
        }
    }
}
