// Stand-in for the host platform: a tree of values by qualified path, a level per path element;
// path elements match ignoring case, as the module's historians store and look up paths.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public class PathTree<P extends QualifiedPath, V> {

    public static class TreeNode {

        private final TreeNode parent;
        private final Map<String, TreeNode> children = new LinkedHashMap<>();
        private Object leafValue;

        public TreeNode(PathTree<?, ?> tree, TreeNode parent) {
            this.parent = parent;
        }

        public TreeNode getParent() {
            return parent;
        }

        public Object getLeafValue() {
            return leafValue;
        }

        public void setLeafValue(Object leafValue) {
            this.leafValue = leafValue;
        }

        public int childrenCount() {
            return children.size();
        }

        @SuppressWarnings("unchecked")
        public <V> Collection<V> getChildrenValues() {
            return (Collection<V>) children.values().stream().map(TreeNode::getLeafValue).filter(v -> v != null).toList();
        }
    }

    private TreeNode root;

    protected void initializeRoot() {
        root = new TreeNode(this, null);
    }

    protected TreeNode getRoot() {
        return root;
    }

    /**
     * Makes the node for element {@code pos} of the path; the tree links it under its parent.
     */
    protected TreeNode instantiateNode(TreeNode parent, P path, int pos) {
        return new TreeNode(this, parent);
    }

    protected TreeNode findNode(P path, boolean create) {
        return findNode(path, create, null);
    }

    /**
     * Walks the path from the root, making missing nodes when asked; fills the value array with
     * the values met on the way.
     */
    protected TreeNode findNode(P path, boolean create, Object[] valueArray) {
        TreeNode node = getRoot();
        int length = path == null ? 0 : path.getPathLength();
        for (int i = 0; i < length; i++) {
            String key = path.subpath(i, i + 1).toString().toLowerCase();
            TreeNode child = node.children.get(key);
            if (child == null) {
                if (!create) {
                    return null;
                }
                child = instantiateNode(node, path, i);
                node.children.put(key, child);
            }
            node = child;
            if (valueArray != null && i < valueArray.length) {
                valueArray[i] = node.leafValue;
            }
        }
        return node;
    }

    public Object[] getValuesOfPath(P path) {
        Object[] values = new Object[path.getPathLength()];
        findNode(path, false, values);
        return values;
    }

    public void clear() {
        getRoot().children.clear();
    }

    public V get(P path) {
        TreeNode node = findNode(path, false);
        return node == null ? null : (V) node.leafValue;
    }

    /**
     * True when the path was not in the tree before.
     */
    public boolean put(P path, V value) {
        boolean added = findNode(path, false) == null;
        findNode(path, true).setLeafValue(value);
        return added;
    }

    public V computeIfAbsent(P path, Function<P, V> supplier) {
        V existing = get(path);
        if (existing != null) {
            return existing;
        }
        V value = supplier.apply(path);
        put(path, value);
        return value;
    }

    /**
     * Takes the path's node, with everything under it, out of the tree.
     */
    public V remove(P path) {
        TreeNode node = findNode(path, false);
        if (node == null || node.parent == null) {
            return null;
        }
        node.parent.children.values().remove(node);
        return (V) node.leafValue;
    }

    public V removeIfEmpty(P path) {
        TreeNode node = findNode(path, false);
        return node != null && node.children.isEmpty() ? remove(path) : null;
    }

    /**
     * The names of the children of the path's node; with {@code foldersOnly}, of those that have
     * children themselves.
     */
    public List<String> getBranches(P path, boolean foldersOnly) {
        TreeNode node = findNode(path, false);
        List<String> names = new ArrayList<>();
        if (node != null) {
            node.children.forEach((key, child) -> {
                if (!foldersOnly || !child.children.isEmpty()) {
                    names.add(key.substring(key.indexOf(':') + 1));
                }
            });
        }
        return names;
    }

    public List<String> getBranches(P path) {
        return getBranches(path, false);
    }

    public <R extends V> Collection<R> getChildren(P parentPath) {
        return (Collection<R>) browse(parentPath);
    }

    /**
     * The values of every node under the path's node, depth first.
     */
    public <R extends V> Collection<R> getAllNestedChildren(P parentPath) {
        List<R> values = new ArrayList<>();
        TreeNode node = findNode(parentPath, false);
        if (node != null) {
            collect(node, values);
        }
        return values;
    }

    private <R> void collect(TreeNode node, List<R> values) {
        for (TreeNode child : node.children.values()) {
            if (child.leafValue != null) {
                values.add((R) child.leafValue);
            }
            collect(child, values);
        }
    }

    /**
     * The values of the path's node's children.
     */
    public List<V> browse(P parentPath) {
        TreeNode node = findNode(parentPath, false);
        return node == null ? new ArrayList<>() : new ArrayList<>((Collection<V>) node.getChildrenValues());
    }

    public int size() {
        List<Object> all = new ArrayList<>();
        collect(getRoot(), all);
        return all.size();
    }
}
