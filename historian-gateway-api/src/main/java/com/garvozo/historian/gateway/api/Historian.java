package com.garvozo.historian.gateway.api;

import com.garvozo.historian.gateway.api.config.HistorianSettings;
import com.garvozo.historian.gateway.api.paths.QualifiedPathAdapter;
import com.garvozo.historian.gateway.api.query.QueryEngine;
import com.garvozo.historian.gateway.api.storage.StorageEngine;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.Optional;

/**
 * Contract for a running historian instance. Querying and storage are optional capabilities that
 * each implementation may offer.
 */
public interface Historian<S extends HistorianSettings> {

    void startup() throws Exception;

    void shutdown();

    String getName();

    S getSettings();

    ProfileStatus getStatus();

    /**
     * Empty means this historian offers no querying.
     */
    default Optional<QueryEngine> getQueryEngine() {
        return Optional.empty();
    }

    /**
     * Empty means this historian does not accept data for storage.
     */
    default Optional<StorageEngine> getStorageEngine() {
        return Optional.empty();
    }

    /**
     * The default adapter pairs each path with itself, so paths pass through unchanged.
     */
    default QualifiedPathAdapter getPathAdapter() {
        return QualifiedPathAdapter.DEFAULT;
    }

    /**
     * Implementor should perform any extra work necessary to update current executing instance to be associated with the
     * new historian name.
     *
     * @param newName the new name of this historian
     * @return true if this historian was able to handle the name change, false otherwise
     */
    default boolean handleNameChange(String newName) {
        // By default renames are reported as not handled by the running instance.
        return false;
    }

    /**
     * Handle this historian's profile config settings being updated. Implementer should perform any extra work necessary
     * to ensure that the current executing instance is reflective of the new settings.
     *
     * @param newSettings the new settings that this historian should reflect
     * @return true if this historian was able to handle the settings update, false otherwise
     */
    default boolean handleSettingsChange(S newSettings) {
        // By default settings changes are reported as not handled by the running instance.
        return false;
    }

    /**
     * Handle this historian's associated resource being deleted.
     * The default implementation is no-op.
     * Generally implementer will want override this method to gracefully release any held resources held by this executing
     * instance.
     */
    default void handleResourceDeleted() {}

}
