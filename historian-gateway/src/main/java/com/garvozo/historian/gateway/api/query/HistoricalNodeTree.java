package com.garvozo.historian.gateway.api.query;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.QualifiedPath;

import java.util.function.Function;

/**
 * Path tree in which every created node, intermediate folders included, gets a leaf value from
 * nodeFactory.
 */
public class HistoricalNodeTree<T extends HistoricalNode> extends PathTree<QualifiedPath, T> {

    private final transient Function<QualifiedPath, T> nodeFactory;

    public HistoricalNodeTree(Function<QualifiedPath, T> nodeFactory) {
        this.nodeFactory = nodeFactory;
    }

    @Override
    protected TreeNode instantiateNode(TreeNode parent, QualifiedPath path, int pos) {
        TreeNode ret = new TreeNode(this, parent);
        // Takes the prefix up to and including pos. For a/b/c, pos 1 gives a/b. A null path passes
        // null to the factory.
        QualifiedPath nodePath = path == null ? null : path.subpath(0, pos + 1);
        ret.setLeafValue(nodeFactory.apply(nodePath));
        return ret;
    }

    /**
     * Remove the node (leaf) at the given path and all empty folders between this node and the root of the tree.
     *
     * @param path the path to remove with its parents
     */
    public void recursiveRemoveWithParent(QualifiedPath path) {
        // Removing a path that is not in the tree does nothing.
        PathTree.TreeNode node = findNode(path, false);
        if (node == null) {
            // path does not exist in this tree
            return;
        }

        remove(path);

        // remove empty parents
        QualifiedPath parentPath = path.subpath(0, path.getPathLength() - 1); // remove the last component
        if (parentPath != null) {
            PathTree.TreeNode parentNode = findNode(parentPath, false);
            if (parentNode != null && parentNode.childrenCount() == 0) {
                // parent has no children left, remove
                recursiveRemoveWithParent(parentPath);
            }
        }
    }

}
