package com.garvozo.historian.gateway;

import com.garvozo.ignition.common.AdaptedQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * The {@code HistoricalPathNormalizer} class is responsible for normalizing historical paths within the context
 * of the {@code HistorianManagerImpl}. It provides functionality to handle various path-related operations,
 * ensuring paths are correctly extracted, transformed, and validated based on predefined criteria.
 * <p>
 * This class is tightly integrated with the {@code HistorianManagerImpl} and {@code GatewayContext} to
 * facilitate its operations.
 * <p>
 * Key features include:
 * - Extraction of path components such as provider names, system names, drivers, and tags.
 * - Transformation and validation of paths to determine their history or provider-related status.
 * - Construction of normalized historian paths for use in further operations.
 */
class HistoricalPathNormalizer {
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(HistoricalPathNormalizer.class);
    /**
     * A path needs at least one of these to be normalized. "histprov" or "sys" on their own do not
     * qualify.
     */
    private static final Set<String> ELIGIBLE_PATH_PARTS = Set.of("prov", "drv", "tag");

    private final HistorianManagerImpl manager;
    private final GatewayContext context;

    /**
     * The gateway context is taken from the manager once, at construction.
     */
    HistoricalPathNormalizer(HistorianManagerImpl manager) {
        this.manager = manager;
        this.context = manager.getContext();
    }

    /**
     * Normalizes a given tag path into a historical path. This method determines if the provided path
     * needs to be normalized into a historical path structure, a provider-based path structure,
     * or recognized as already normalized. If the path does not meet the criteria for normalization,
     * an empty {@link Optional} is returned.
     *
     * @param path The {@link QualifiedPath} to be normalized. If null, the method returns an empty {@link Optional}.
     * @param fullHistory Indicates whether the full history of the path should be retrieved.
     * @return An {@link Optional} containing the normalized historical {@link QualifiedPath} if
     *         normalization is successful. Returns an empty {@link Optional} if the path is null or cannot be normalized.
     */
    Optional<QualifiedPath> normalizeHistoricalPath(@Nullable QualifiedPath path, boolean fullHistory) {
        if (path == null) {
            LOGGER.tracef("Path is null. Cannot normalize.");
            return Optional.empty();
        }

        LOGGER.tracef("Normalizing path: %s", path);
        // Such a path is returned unchanged, not empty. Empty is reserved for null input and for
        // paths that fail normalization.
        if (!path.hasAnyPathComponent(ELIGIBLE_PATH_PARTS)) {
            LOGGER.tracef("Path '%s' does not contain any of the eligible path parts. Cannot normalize.", path);
            return Optional.of(path);
        }

        var components = this.extractPathComponents(path);
        LOGGER.tracef("Extracted path components: %s", components);

        Optional<QualifiedPath> normalized;
        // "histprov" takes precedence over "prov" and "drv".
        if (components.historyProvider() != null) {
            normalized = this.handleHistoryPath(path, components, fullHistory);
        } else if (components.provider() != null) {
            normalized = this.handleProviderPath(path, components, fullHistory);
        } else {
            // Only reachable when "tag" is the sole eligible part, since the provider name is null
            // only without both "prov" and "drv".
            LOGGER.tracef("Path '%s' does not contain a history provider or provider. Cannot normalize.", path);
            return Optional.empty();
        }

        // Pairs the normalized path with the caller's original path.
        return normalized.map(n -> AdaptedQualifiedPath.pair(n, path));
    }

    PathComponents extractPathComponents(QualifiedPath path) {
        return new PathComponents(
            path.getPathComponent("histprov"),
            extractProviderName(path),
            extractSystemName(path),
            path.getPathComponent("drv"),
            path.getPathComponent("tag")
        );
    }

    /**
     * "prov" wins over "drv". For "drv", the part after the first colon is used: "gw1:default"
     * gives "default", and "default" with no colon gives "default".
     */
    String extractProviderName(QualifiedPath path) {
        if (path.hasPathComponent("prov")) {
            return path.getPathComponent("prov");
        } else if (path.hasPathComponent("drv")) {
            final var parts = StringUtils.defaultString(path.getPathComponent("drv")).split(":");
            return parts.length > 1 ? parts[1] : parts[0];
        }
        return null;
    }

    /**
     * Order of preference: a non-blank "sys", then the system part of a non-blank "drv", then the
     * local gateway's system name.
     */
    String extractSystemName(QualifiedPath path) {
        var systemName = path.getPathComponent("sys");
        if (StringUtils.isNotBlank(systemName)) {
            return systemName;
        }

        var driver = path.getPathComponent("drv");
        if (StringUtils.isNotBlank(driver)) {
            return extractSystemNameFromDriver(driver);
        }

        return retrieveLocalSystemName();
    }

    /**
     * "gw1:default" gives "gw1". Both ":default" and "default" (no colon) give the local system
     * name.
     */
    String extractSystemNameFromDriver(String driver) {
        var colonIndex = driver.indexOf(':');
        if (colonIndex == 0) {
            return retrieveLocalSystemName();
        } else if (colonIndex > 0) {
            var extractedSystemName = driver.substring(0, colonIndex);
            return StringUtils.isEmpty(extractedSystemName) ?
                retrieveLocalSystemName() :
                extractedSystemName;
        }

        return retrieveLocalSystemName();
    }

    /**
     * Handles a given path of type {@code QualifiedPath} by analyzing its components and transforming it
     * into a historian path if necessary. This method determines whether the path is provider-related
     * and processes it accordingly.
     *
     * @param path The {@code QualifiedPath} to be processed.
     * @param components The {@code PathComponents} extracted from the {@code path}.
     * @param fullHistory A flag indicating whether the full history is required.
     * @return An {@code Optional<QualifiedPath>} containing the processed path,
     *         or an empty {@code Optional} if no valid processing could be performed.
     */
    private Optional<QualifiedPath> handleHistoryPath(QualifiedPath path, PathComponents components, boolean fullHistory) {
        LOGGER.tracef("Handling history path: %s with components %s", path, components);

        // Reached when "histprov" does not name a known historian but does name a tag provider, or
        // a "prov"/"drv" is present. The name is then treated as a tag provider.
        if (isProviderRelatedPath(components)) {
            LOGGER.debug("Provider related path detected, transforming path");
            return transformAndHandleProviderPath(path, components, fullHistory);
        }

        QualifiedPath historianPath = buildHistorianPath(components);
        LOGGER.tracef("Build historian path: %s", historianPath);
        return Optional.of(historianPath);
    }

    private Optional<QualifiedPath> transformAndHandleProviderPath(QualifiedPath path, PathComponents components, boolean fullHistory) {
        // The rebuilt path keeps system and tag, uses the history provider name as the provider,
        // and drops the original "prov" and "drv".
        QualifiedPath transformPath = QualifiedPath.newBuilder()
            .setSystem(components.systemName())
            .setProvider(components.historyProvider())
            .setTag(components.tag())
            .build();

        // Re-extracted so provider and system name come from the rebuilt path, not the caller's.
        var updatedComponents = extractPathComponents(transformPath);
        LOGGER.tracef("Transformed path from %s to %s", path, transformPath);
        return handleProviderPath(transformPath, updatedComponents, fullHistory);
    }

    private QualifiedPath buildHistorianPath(PathComponents components) {
        return buildHistorianPath(
            components.historyProvider(),
            components.systemName(),
            components.provider(),
            components.driver(),
            components.tag()
        );
    }

    /**
     * Constructs a {@code QualifiedPath} representing a historian path based on the provided parameters.
     * Optional fields can include a historian, provider, driver, and tag.
     *
     * @param historian The name of the historian component to include in the path, or null if not applicable.
     * @param system The required system component of the path.
     * @param provider The name of the provider component to include in the path, or null if not applicable.
     * @param driver The name of the driver component to include in the path, or null if not applicable.
     * @param tag The name of the tag component to include in the path, or null if not applicable.
     * @return A {@code QualifiedPath} object containing the constructed path.
     */
    QualifiedPath buildHistorianPath(
        @Nullable String historian,
        String system,
        @Nullable String provider,
        @Nullable String driver,
        @Nullable String tag
    ) {
        LOGGER.tracef(
            "Building historian path: historian='%s', system='%s', provider='%s', driver='%s', tag='%s'",
            historian, system, provider, driver, tag
        );

        // The driver's own value is never written. It only picks the shape: system "gw1" with
        // provider "default" gives drv "gw1:default". Without a driver, the same inputs give sys
        // "gw1" and prov "default".
        var builder = QualifiedPath.newBuilder();
        if (historian != null) {
            builder.set("histprov", historian);
        }

        if (driver != null) {
            String driverPart = provider == null ? system : system + ":" + provider;
            builder.set("drv", driverPart);
        } else {
            builder.set("sys", system);
            if (provider != null) {
                builder.set("prov", provider);
            }
        }

        if (tag != null) {
            builder.set("tag", tag);
        }

        var path = builder.build();
        LOGGER.tracef("Built historian path: %s", path);
        return path;
    }

    /**
     * Handles a given qualified path to determine the appropriate handling behavior based on its components.
     * This includes constructing a historian-based path if the provider exists.
     *
     * @param path The qualified path to be handled.
     * @param components The parsed components of the qualified path.
     * @param fullHistory A flag indicating whether the full history is required.
     * @return An optional containing the qualified path if it can be processed; otherwise, empty.
     */
    private Optional<QualifiedPath> handleProviderPath(QualifiedPath path, PathComponents components, boolean fullHistory) {
        LOGGER.tracef("Handling provider path: %s", path);
        // If the provider name finds no tag provider, the history provider name is tried as a tag
        // provider name.
        TagProvider provider = Optional.ofNullable(this.manager.getTagProvider(components.provider()))
            .orElseGet(() -> this.manager.getTagProvider(components.historyProvider()));

        if (provider == null) {
            LOGGER.tracef("Provider '%s' not found", components.provider());
            return Optional.empty();
        }

        // If we specifically want the full history and the provider is also a historian, we don't do this
        if (!fullHistory && this.manager.hasHistoryQueryInterface(provider)) {
            return Optional.of(buildHistorianPath(components));
        }

        // Otherwise the history provider comes from the tag's own configuration.
        return buildHistorianPathFromTag(path, components, provider.getName());
    }

    private boolean isProviderRelatedPath(PathComponents components) {
        return (this.manager.getHistorian(components.historyProvider()).isEmpty() || components.historyProvider() == null)
            && (this.manager.getTagProvider(components.historyProvider()) != null || components.provider() != null);
    }

    private Optional<QualifiedPath> buildHistorianPathFromTag(QualifiedPath path, PathComponents components, String providerName) {
        // A tag that cannot be parsed against this provider yields empty, logged as an error.
        TagPath tagPath = TagPathParser.parseSafe(providerName, components.tag());
        if (tagPath == null) {
            LOGGER.errorf("Unable to convert '%s' to new tag source", path);
            return Optional.empty();
        }

        // The tag's history provider must be non-blank and registered as a historian. The result
        // takes its provider from the parsed path's source and its tag from the parsed partial
        // string, not from the caller's raw values.
        return this.manager.readHistoryProviderFromTag(tagPath)
            .filter(historyProvider -> !StringUtils.isBlank(historyProvider) && this.manager.getHistorian(historyProvider).isPresent())
            .map(historyProvider -> buildHistorianPath(
                historyProvider,
                components.systemName(),
                tagPath.getSource(),
                components.driver(),
                tagPath.toStringPartial()
            ))
            .or(() -> {
                LOGGER.tracef("Failed to retrieve history provider for tag '%s'", tagPath);
                return Optional.empty();
            });
    }

    private String retrieveLocalSystemName() {
        return context.getSystemPropertiesManager().getSystemName();
    }

    /**
     * Represents the components of a path used in a historical context.
     *
     * @param historyProvider the name of the historical provider
     * @param provider the name of the provider
     * @param systemName the name of the system associated with the path
     * @param driver the driver used in the path, possibly null
     * @param tag the tag associated with the path, possibly null
     */
    record PathComponents(
        @Nullable String historyProvider,
        @Nullable String provider,
        String systemName,
        @Nullable String driver,
        @Nullable String tag
    ) { }
}
