package com.garvozo.historian.gateway.api.query.browsing;

import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;

import java.time.Instant;

/**
 * Contract for streaming browse results. In the implementations shown, publishers returned by
 * recurse share one root, so cancellation, result count and continuation point are common to the
 * whole browse.
 */
public interface BrowsePublisher {

    boolean isCanceled();

    int getResultCount();

    /**
     * Sets a continuation point for paged browse requests.  Continuation points are opaque "pointers" used to
     * navigate the entire list of results, potentially split into multiple pages.
     *
     * @param point
     *            the continuation point
     */
    void setContinuationPoint(String point);

    /**
     * Optional method to set the total number of entries available in a bounded request.
     *
     * @param totalResultsAvailable
     *            the total number of entries available.
     */
    void setTotalResultsAvailable(int totalResultsAvailable);

    /**
     * Get a result builder tied to this publisher.  When a result relative to the {@link QualifiedPath} is ready to
     * be published, it is added to the publisher.
     * <p>
     * Note, the caller should not add children results to this publisher.  If it is needed to add our own children
     * to a resulting node, you should call {@link #recurse()} to publish a node and get a {@link BrowsePublisher}
     * that will properly publish the children relative to this node.
     *
     * @param typeId
     *          the type of the node result as a string
     * @param name
     *          the path component of the new node
     * @return a builder for the new node
     */
    NodeBuilder newNode(String typeId, String name);

    /**
     * Returns a publisher whose new nodes go under the most recently added node. In the root
     * implementation, if nothing has been added yet, it returns itself.
     */
    public BrowsePublisher recurse();

    /**
     * Returns a publisher whose new nodes go under the given path instead of under the last added
     * node.
     */
    public BrowsePublisher recurse(QualifiedPath path);

    public static interface NodeBuilder {

        public NodeBuilder creationTime(Instant time);

        public NodeBuilder retiredTime(Instant time);

        public NodeBuilder metadata(MetadataPoint metadataPoint);


        /**
         * Sets the display path of the node.
         *
         * @param path
         *          the display path
         * @return this builder
         */
        public NodeBuilder displayPath(Path path);

        public NodeBuilder hasChildren(boolean hasChildren);

        /**
         * Publishes the node. Nothing reaches the results until this is called.
         */
        public void add();

    }

}
