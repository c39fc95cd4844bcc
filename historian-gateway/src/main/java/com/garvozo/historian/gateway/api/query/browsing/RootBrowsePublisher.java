/*
 * Gathers the nodes a historian finds during a browse and returns them as one result set. The root
 * publisher owns the result list, continuation point, total and cancel flag, and each
 * RecursiveBrowsePublisher from recurse() keeps only the root and a parent path and forwards every
 * call to the root. newNode() returns a ResultBuilder whose add() appends a BasicResult to the
 * root's list under that publisher's path. When publishing ends, getResults() wraps the list with
 * the continuation point and total.
 */
package com.garvozo.historian.gateway.api.query.browsing;

import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicPropertySet;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The root {@link BrowsePublisher} implementation. All recursive {@link BrowsePublisher} implementations share the
 * same data through this root publisher.
 */
public class RootBrowsePublisher implements BrowsePublisher {
    /**
     * Set only by cancel(); recursive publishers read it through the root, so one cancel is seen
     * by all of them.
     */
    private boolean isCanceled = false;
    private String continuationPoint;
    private int totalResultsAvailable = 0;
    /**
     * Becomes true on the first setTotalResultsAvailable call, after which addResult stops
     * counting.
     */
    private boolean totalResultsSet = false;
    /**
     * May be null; newNodeBuilder then builds top-level paths from typeId and name alone.
     */
    private final QualifiedPath rootPath;
    /**
     * Shared by the root and its recursive publishers; the path of its last element is what
     * recurse() qualifies new nodes with.
     */
    private final List<Result> resultList;

    public RootBrowsePublisher(QualifiedPath rootPath) {
        this.resultList = new LinkedList<>();
        this.rootPath = rootPath;
    }

    /**
     * Called when all results have been published to retrieve the results
     */
    public Results<Result> getResults() {
        // The continuation point stays null if no publisher set it, and the total is the count of
        // adds unless a total was set.
        Results<Result> ret = new Results<>(resultList);
        ret.setContinuationPoint(continuationPoint);
        ret.setTotalAvailableResults(totalResultsAvailable);
        return ret;
    }

    @Override
    public boolean isCanceled() {
        return isCanceled;
    }

    public void cancel() {
        this.isCanceled = true;
    }

    @Override
    public int getResultCount() {
        return resultList.size();
    }

    @Override
    public void setContinuationPoint(String continuationPoint) {
        this.continuationPoint = continuationPoint;
    }

    @Override
    public void setTotalResultsAvailable(int totalResultsAvailable) {
        this.totalResultsAvailable = totalResultsAvailable;
        this.totalResultsSet = true;
    }

    /**
     * Each added result also raises the total until a total is set. For example, a total of 10
     * set before adding 3 results reads 10, while setting the total after adding replaces the count.
     */
    protected void addResult(BasicResult result) {
        resultList.add(result);
        if (!totalResultsSet) {
            totalResultsAvailable++;
        }
    }

    @Override
    public NodeBuilder newNode(String typeId, String name) {
        return newNodeBuilder(this.rootPath, typeId, name);
    }

    @Override
    public BrowsePublisher recurse() {
        // With no results there is no parent path yet, so nodes are still added under rootPath.
        if (resultList.isEmpty()) {
            return this;
        }

        // Example: after adding A and then B, the returned publisher places new nodes under B's
        // path.
        return new RecursiveBrowsePublisher(this, resultList.get(resultList.size() - 1).getPath());
    }

    private ResultBuilder newNodeBuilder(QualifiedPath nodeRootPath, String typeId, String name) {
        QualifiedPath nodePath;
        if (nodeRootPath == null) {
            nodePath = QualifiedPath.of(typeId, name);
        } else {
            // Example: if the root's last component id is "folder" and typeId is "folder", extend
            // receives a null typeId instead of repeating it.
            String nodeRootName = nodeRootPath.getLastPathComponentId();
            typeId = StringUtils.equals(nodeRootName, typeId) ? null : typeId;
            nodePath = nodeRootPath.extend(typeId, name);
        }
        return new ResultBuilder(nodePath);
    }

    /**
     * Simple {@link NodeBuilder} implementation that collects data for the constructed {@link BasicResult}
     */
    protected class ResultBuilder implements NodeBuilder {
        /**
         * Both times are kept only when metadata is also set; see addMetadata.
         */
        private Instant creationTime;
        private Instant retiredTime;
        private MetadataPoint metadata;
        private Path displayPath;
        private boolean hasChildren;
        private final QualifiedPath nodePath;

        public ResultBuilder(QualifiedPath nodePath) {
            this.nodePath = nodePath;
        }

        @Override
        public BrowsePublisher.NodeBuilder creationTime(Instant time) {
            this.creationTime = time;
            return this;
        }

        @Override
        public BrowsePublisher.NodeBuilder retiredTime(Instant time) {
            this.retiredTime = time;
            return this;
        }

        @Override
        public BrowsePublisher.NodeBuilder metadata(MetadataPoint metadata) {
            this.metadata = metadata;
            return this;
        }

        @Override
        public BrowsePublisher.NodeBuilder displayPath(Path displayPath) {
            this.displayPath = displayPath;
            return this;
        }

        @Override
        public BrowsePublisher.NodeBuilder hasChildren(boolean hasChildren) {
            this.hasChildren = hasChildren;
            return this;
        }

        /**
         * Without metadata the result gets none and both times are dropped; times never set are
         * passed as null.
         */
        private void addMetadata(BasicResult result) {
            if (this.metadata != null) {
                BasicPropertySet propertySet = new BasicPropertySet(metadata.value());
                propertySet.set(BrowseResultProperties.CREATED_TIME, this.creationTime);
                propertySet.set(BrowseResultProperties.RETIRED_TIME, this.retiredTime);
                result.setMetadata(propertySet);
            }
        }

        @Override
        public void add() {
            // Each call builds a new result, so calling add() twice appends two results with the
            // same path.
            BasicResult result = new BasicResult();
            result.setDisplayPath(this.displayPath);
            result.setHasChildren(this.hasChildren);
            result.setPath(this.nodePath);
            addMetadata(result);
            // ResultBuilder is an inner class, so this reaches the enclosing root's list whichever
            // publisher created the builder.
            addResult(result);
        }
    }

    protected static class RecursiveBrowsePublisher implements BrowsePublisher {
        private final RootBrowsePublisher root;
        /**
         * The path of the root's last result at the time recurse() was called; it does not change
         * afterwards.
         */
        private final QualifiedPath thisNodeRoot;

        public RecursiveBrowsePublisher(RootBrowsePublisher root, QualifiedPath thisNodeRoot) {
            this.root = root;
            this.thisNodeRoot = thisNodeRoot;
        }

        @Override
        public boolean isCanceled() {
            return root.isCanceled();
        }

        @Override
        public int getResultCount() {
            return root.getResultCount();
        }

        @Override
        public void setContinuationPoint(String continuationPoint) {
            root.setContinuationPoint(continuationPoint);
        }

        @Override
        public void setTotalResultsAvailable(int totalResultsAvailable) {
            // totals are only tracked by the root; ignore any 'total' set outside the root
        }

        @Override
        public NodeBuilder newNode(String typeId, String name) {
            // Uses thisNodeRoot in place of rootPath, so children extend the parent result's path
            // under the same typeId rule.
            return this.root.newNodeBuilder(this.thisNodeRoot, typeId, name);
        }

        /**
         * Because this delegates to the root, the new publisher's path is the last result added
         * through any publisher, not necessarily a child of thisNodeRoot.
         */
        @Override
        public BrowsePublisher recurse() {
            // always recurse from the root directly, disallow any nesting
            return root.recurse();
        }
    }
}
