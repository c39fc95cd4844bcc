/*
 * Collects browse results into one shared list while a browse runs, then packages them with a
 * continuation point and a total count through getResults. A caller asks newNode for a
 * ResultBuilder, sets its fields, and calls add, which appends a BasicResult to the list. The
 * recurse methods return a RecursiveBrowsePublisher. It builds node paths under a child path but
 * adds to the same root list, and it forwards cancel state, result count and continuation point to
 * the root. The total counts each added result unless setTotalResultsAvailable was called on the
 * root.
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

public class RootBrowsePublisher implements BrowsePublisher {
    private boolean isCanceled = false;
    private String continuationPoint;
    private int totalResultsAvailable = 0;
    /**
     * Once true, addResult stops incrementing, so the explicit total is kept however many results
     * follow.
     */
    private boolean totalResultsSet = false;
    private final QualifiedPath rootPath;
    private final List<Result> resultList = new LinkedList<>();

    public RootBrowsePublisher(QualifiedPath rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * Call after publishing ends; with no explicit total, three added results report a total of 3.
     */
    public Results<Result> getResults() {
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
        isCanceled = true;
    }

    @Override
    public int getResultCount() {
        return resultList.size();
    }

    @Override
    public void setTotalResultsAvailable(int totalResultsAvailable) {
        this.totalResultsAvailable = totalResultsAvailable;
        this.totalResultsSet = true;
    }

    @Override
    public void setContinuationPoint(String continuationPoint) {
        this.continuationPoint = continuationPoint;
    }

    protected void addResult(BasicResult result) {
        resultList.add(result);
        // A total set through setTotalResultsAvailable is kept; otherwise each result counts.
        if (!totalResultsSet) {
            totalResultsAvailable++;
        }
    }

    @Override
    public NodeBuilder newNode(String typeId, String name) {
        return newNodeBuilder(rootPath, typeId, name);
    }

    private ResultBuilder newNodeBuilder(QualifiedPath nodeRootPath, String typeId, String name) {
        QualifiedPath nodePath;
        // With no root path, the node path is just the single component built from typeId and
        // name.
        if (nodeRootPath == null) {
            nodePath = QualifiedPath.of(typeId, name);
        } else {
            // If the parent's last component id already equals typeId, null is passed as the type
            // id instead of repeating it, e.g. a parent ending in a "folder" component given
            // typeId "folder".
            nodePath = nodeRootPath.extend(StringUtils.equals(nodeRootPath.getLastPathComponentId(), typeId) ? null : typeId, name);
        }
        return new ResultBuilder(nodePath);
    }

    @Override
    public BrowsePublisher recurse() {
        // With nothing added yet there is no node to descend into, so later nodes keep being built
        // at the root path.
        if (resultList.isEmpty()) {
            return this;
        }
        // Descends under the most recently added result, so the parent node must be added before
        // recursing.
        return new RecursiveBrowsePublisher(this, resultList.get(resultList.size() - 1).getPath());
    }

    @Override
    public BrowsePublisher recurse(QualifiedPath path) {
        // A path without a "histprov" component gets the root's "histprov" component prepended, so
        // nested nodes keep the same provider qualification as the root.
        if (!path.hasPathComponent("histprov") && rootPath.hasPathComponent("histprov")) {
            path = path.prepend("histprov", rootPath.getPathComponent("histprov"));
        }
        return new RecursiveBrowsePublisher(this, path);
    }

    protected class ResultBuilder implements NodeBuilder {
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
        public NodeBuilder creationTime(Instant creationTime) {
            this.creationTime = creationTime;
            return this;
        }

        @Override
        public NodeBuilder retiredTime(Instant retiredTime) {
            this.retiredTime = retiredTime;
            return this;
        }

        @Override
        public NodeBuilder metadata(MetadataPoint metadata) {
            this.metadata = metadata;
            return this;
        }

        @Override
        public NodeBuilder displayPath(Path displayPath) {
            this.displayPath = displayPath;
            return this;
        }

        @Override
        public NodeBuilder hasChildren(boolean hasChildren) {
            this.hasChildren = hasChildren;
            return this;
        }

        /**
         * Properties are attached only when metadata was given; the creation and retired times
         * live inside that set, so they are dropped when metadata is null.
         */
        private void addMetadata(BasicResult result) {
            if (metadata != null) {
                BasicPropertySet propertySet = new BasicPropertySet(metadata.value());
                propertySet.set(BrowseResultProperties.CREATED_TIME, creationTime);
                propertySet.set(BrowseResultProperties.RETIRED_TIME, retiredTime);
                result.setMetadata(propertySet);
            }
        }

        @Override
        public void add() {
            // Each call builds a fresh result from the current fields, so calling add twice yields
            // two entries with the same path.
            BasicResult result = new BasicResult();
            result.setDisplayPath(displayPath);
            result.setHasChildren(hasChildren);
            result.setPath(nodePath);
            addMetadata(result);
            addResult(result);
        }
    }

    /**
     * Holds no results of its own; every node it builds is added to the root's list with a path
     * under thisNodeRoot.
     */
    protected static class RecursiveBrowsePublisher implements BrowsePublisher {
        private final RootBrowsePublisher root;
        private final QualifiedPath thisNodeRoot;

        public RecursiveBrowsePublisher(RootBrowsePublisher root, QualifiedPath thisNodeRoot) {
            this.root = root;
            this.thisNodeRoot = thisNodeRoot;
        }

        /**
         * Only the root can fix the total; children added through this publisher still raise the
         * root's count unless the root's total was set.
         */
        @Override
        public void setTotalResultsAvailable(int totalResultsAvailable) {
            // NO-OP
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
        public NodeBuilder newNode(String typeId, String name) {
            return root.newNodeBuilder(thisNodeRoot, typeId, name);
        }

        @Override
        public BrowsePublisher recurse() {
            // Uses the root's last added result, which may lie anywhere in the tree, not relative
            // to thisNodeRoot.
            return root.recurse();
        }

        @Override
        public BrowsePublisher recurse(QualifiedPath path) {
            return root.recurse(path);
        }
    }
}
