package com.garvozo.historian.gateway.api.query.browsing;

import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.ignition.common.Path;

import java.time.Instant;

/**
 * Interface for handling the discovery results of a browse operation. A {@link BrowsePublisher} is passed
 * into a browse operation by a historian implementation that will later discover matching nodes through
 * the BrowsePublisher interface.
 */
public interface BrowsePublisher {
    /**
     * Reports whether the browse has been canceled. A recursive publisher reports the root's flag.
     */
    boolean isCanceled();

    /**
     * @return the number of results delivered to this {@link BrowsePublisher}
     */
    int getResultCount();

    /**
     * Stores the continuation point that is returned with the browse results; a later call
     * replaces an earlier one.
     */
    void setContinuationPoint(String continuationPoint);

    /**
     * Sets the total number of results that are available
     */
    void setTotalResultsAvailable(int totalResultsAvailable);

    /**
     * The {@link NodeBuilder} is used to construct the metadata and path information for a browse node
     * discovery. The {@link NodeBuilder#add()} method must be called to complete the building process.
     * @param typeId the type id of the new node's path component
     * @param name the name of the new node's path component
     */
    NodeBuilder newNode(String typeId, String name);

    /**
     * Creates a {@link BrowsePublisher} that uses the path of the last added result to qualify any new results
     */
    BrowsePublisher recurse();

    /**
     * Build and add a new result to the root {@link BrowsePublisher}.
     */
    interface NodeBuilder {
        /**
         * The time the data was created.
         */
        NodeBuilder creationTime(Instant time);

        /**
         * The time the data should be considered retired.
         */
        NodeBuilder retiredTime(Instant time);

        /**
         * Attaches metadata; creation and retired times are only kept when metadata is set.
         */
        NodeBuilder metadata(MetadataPoint metadata);

        NodeBuilder displayPath(Path displayPath);

        NodeBuilder hasChildren(boolean hasChildren);

        /**
         * Completes the node and appends it as a result. Nothing is published until this is
         * called, and each call appends a separate result.
         */
        void add();
    }
}
