package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.historian.gateway.api.Status;
import com.garvozo.ignition.common.logging.Level;

/**
 * Observer interface for tracking status changes in a {@link DataNodeSession}.
 * This allows external components to react to changes in the storage status of a node session,
 * such as when it becomes enabled or disabled.
 *
 * <p>Implementations of this interface can be registered with a DataNodeSession to receive
 * notifications about status changes. This is useful for updating UI components, logging,
 * or triggering other actions based on the node session's state.
 *
 * @see DataNodeSession
 * @see Status
 */
public interface NodeSessionObserver {

    /**
     * Called when the storage status of the DataNodeSession changes.
     *
     * @param status The new storage status of the node session.
     */
    void storageStatusChanged(Status status);


    /**
     * Reports an event for the session.
     *
     * @param level The log level of the event.
     * @param event The event message to log.
     * @param arg   An argument to format the message
     */
    void report(Level level, String event, Object arg);
}
