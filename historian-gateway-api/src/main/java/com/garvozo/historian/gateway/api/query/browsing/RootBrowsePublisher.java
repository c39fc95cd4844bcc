/*
 * Collects browse results into one ordered list, with each node's path built under the root path
 * or under the path of a nested publisher. Each builder's add() appends a BasicResult to the
 * root's list. Nested publishers returned by recurse() write into that same list and share the
 * root's cancel flag and continuation point. Unless a total is set explicitly, the total available
 * is the count of added results. getResults() packages all of this and is meant to be called once
 * publishing is finished.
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
    
    /**
     * Only cancel() sets this flag, and nothing clears it; nested publishers read it through the
     * root.
     */
    private boolean isCanceled = false;
    private String continuationPoint;
    /**
     * Counts added results until a total is set; a set total is reported as given, so setting 50
     * and then adding 2 results reports 50.
     */
    private int totalResultsAvailable = 0;
    /**
     * Once this is true, addResult stops counting, and no method sets it back to false.
     */
    private boolean totalResultsSet = false;
    private final QualifiedPath rootPath;
    /**
     * This list is the single store for the root and for every nested publisher, so
     * getResultCount() anywhere reports the overall count.
     */
    private final List<Result> resultList = new LinkedList<>();
    
    /**
     * Get the collected results of this browse operation.  This should only be called when this publisher
     * is done publishing children results.  Results are published in the order they were added to the publisher.
     *
     * @return an aggregated set of results
     */
    public Results<Result> getResults() {
        Results<Result> ret = new Results<>(resultList);
        // This is null if no publisher ever set a continuation point.
        ret.setContinuationPoint(continuationPoint);
        ret.setTotalAvailableResults(totalResultsAvailable);
        return ret;
    }
    
    /**
     * Creates a new root {@link BrowsePublisher} that will publish results as children of the provided root
     * {@link QualifiedPath}.  If no root path is needed, this value can be null.
     *
     * @param rootPath
     *              The root path of this publisher, all results will be relative to this path.  Can be null.
     */
    public RootBrowsePublisher(QualifiedPath rootPath) {
        this.rootPath = rootPath;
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
        if (!totalResultsSet) {
            totalResultsAvailable++;
        }
    }
    
    @Override
    public BrowsePublisher.NodeBuilder newNode(String typeId, String name) {
        return newNodeBuilder(this.rootPath, typeId, name);
    }
    
    /**
     * With a null parent the path holds just the type and name. Otherwise the name is appended
     * under the parent: a parent whose last component id is "histprov" and a typeId of "tag" gives
     * extend("tag", name). StringUtils.equals treats two nulls as equal.
     */
    private ResultBuilder newNodeBuilder(QualifiedPath nodeRootPath, String typeId, String name) {
        QualifiedPath nodePath;
        if (nodeRootPath == null) {
            nodePath = QualifiedPath.of(typeId, name);
        } else {
            // Skip the type component when the parent already ends with the same type
            nodePath = nodeRootPath.extend(
                StringUtils.equals(nodeRootPath.getLastPathComponentId(), typeId) ? null : typeId,
                name
            );
        }
        return new ResultBuilder(nodePath);
    }
    
    @Override
    public BrowsePublisher recurse() {
        // The nested publisher is rooted at the most recently added result, so the parent node's
        // add() must come before recurse(). With no results yet, children are published directly
        // under the root path.
        if (resultList.isEmpty())
            return this;
        return new RecursiveBrowsePublisher(this, resultList.get(resultList.size() - 1).getPath());
    }
    
    @Override
    public BrowsePublisher recurse(QualifiedPath path) {
        // The path must be non-null here. When it has no "histprov" component and the root path
        // has one, the root's "histprov" value is prepended, so the nested results keep the root's
        // provider.
        if (!path.hasPathComponent("histprov") && rootPath != null && rootPath.hasPathComponent("histprov"))
            path = path.prepend("histprov",
                rootPath.getPathComponent("histprov"));
        return new RecursiveBrowsePublisher(this, path);
    }
    
    /**
     * This is an inner class, not a static one, so add() can reach the enclosing publisher's
     * addResult and counting. Fields that are never set stay null, and hasChildren stays false.
     */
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
        
        public NodeBuilder creationTime(Instant creationTime) {
            this.creationTime = creationTime;
            return this;
        }
        
        public NodeBuilder retiredTime(Instant retiredTime) {
            this.retiredTime = retiredTime;
            return this;
        }
        
        public NodeBuilder metadata(MetadataPoint metadata) {
            this.metadata = metadata;
            return this;
        }
        
        public NodeBuilder displayPath(Path displayPath) {
            this.displayPath = displayPath;
            return this;
        }
        
        public NodeBuilder hasChildren(boolean hasChildren) {
            this.hasChildren = hasChildren;
            return this;
        }
        
        private void addMetadata(BasicResult result) {
            // Creation and retired times are stored only in this property set, so without metadata
            // they are dropped. They are written even when null.
            if (metadata != null) {
                BasicPropertySet propertySet = new BasicPropertySet(metadata.value());
                propertySet.set(BrowseResultProperties.CREATED_TIME, creationTime);
                propertySet.set(BrowseResultProperties.RETIRED_TIME, retiredTime);
                result.setMetadata(propertySet);
            }
        }
        
        @Override
        public void add() {
            // Each call builds a new result, so calling add() twice on one builder publishes the
            // node twice.
            BasicResult result = new BasicResult();
            result.setDisplayPath(displayPath);
            result.setHasChildren(hasChildren);
            result.setPath(nodePath);
            addMetadata(result);
            addResult(result);
        }
        
    }
    
    /**
     * Holds no results of its own. Every call except setTotalResultsAvailable goes to the root.
     */
    protected static class RecursiveBrowsePublisher implements BrowsePublisher {
        
        private final RootBrowsePublisher root;
        private final QualifiedPath thisNodeRoot;
        
        public RecursiveBrowsePublisher(RootBrowsePublisher root, QualifiedPath thisNodeRoot) {
            this.root = root;
            this.thisNodeRoot = thisNodeRoot;
        }
        
        @Override
        public void setTotalResultsAvailable(int totalResultsAvailable) {
            // we ignore this in a recursive publisher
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
        public void setContinuationPoint(String point) {
            root.setContinuationPoint(point);
        }
        
        @Override
        public NodeBuilder newNode(String typeId, String name) {
            // Node paths are built under this publisher's node rather than under the root path,
            // and they still land in the root's list.
            return root.newNodeBuilder(thisNodeRoot, typeId, name);
        }
        
        @Override
        public BrowsePublisher recurse() {
            // This goes back through the root, so it nests under the last result added anywhere,
            // not only under this publisher's children.
            return root.recurse();
        }
        
        @Override
        public BrowsePublisher recurse(QualifiedPath path) {
            return root.recurse(path);
        }
        
    }
    
}
