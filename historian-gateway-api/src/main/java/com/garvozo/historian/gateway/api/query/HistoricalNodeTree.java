package com.garvozo.historian.gateway.api.query;

import com.garvozo.historian.gateway.util.CheckedRunnable;
import com.garvozo.historian.gateway.util.CheckedSupplier;
import com.garvozo.historian.gateway.util.ReadWriteLockExecutor;
import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.QualifiedPath;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A {@link PathTree} specialized for historical nodes, which wraps its operations like <code>get</code>,
 * <code>put</code>, and <code>browse</code>, which lookup by a {@link QualifiedPath}, in a read or write lock.
 * <p>
 * Storing a reference to a {@link TreeNode} instance keeps it outside of the lock; such a reference may go stale if
 * the value is removed and put again for the <code>QualifiedPath</code> it was associated with.
 *
 * @param <N> the type of historical node held in the tree
 */
public class HistoricalNodeTree<N extends HistoricalNode> extends PathTree<QualifiedPath, N> {
    /**
     * Applied to every new tree node, including intermediate ones. Being transient, it is not
     * written if the tree is serialized.
     */
    private final transient Function<QualifiedPath, N> nodeFactory;
    protected final ReadWriteLockExecutor rwLockExecutor = new ReadWriteLockExecutor();

    public HistoricalNodeTree(Function<QualifiedPath, N> nodeFactory) {
        this.nodeFactory = nodeFactory;
        // Runs after the factory is set, so any node created during root setup can use it.
        super.initializeRoot();
    }

    /**
     * Removes the given path from the tree, then recursively removes each parent path left without children.
     *
     * @param qp the path to remove. Nothing is removed if it isn't in the tree.
     */
    public void recursiveRemoveWithParent(QualifiedPath qp) {
        // The removal and the climb through parents run under one write lock, so readers never see
        // a half-pruned branch. The nested calls take the lock again, so the executor's locks must
        // allow reentry. For example, removing a/b/c when a/b has no other child also removes a/b,
        // then a if it is left empty.
        rwLockExecutor.withWriteLock(() -> {
            // A lookup without create never adds nodes, so an absent path leaves the tree
            // unchanged.
            PathTree.TreeNode node = findNode(qp, false);
            if (node == null) {
                return;
            }
            remove(qp);
            QualifiedPath parentPath = qp.subpath(0, qp.getPathLength() - 1);

            if (parentPath != null) {
                var parentNode = findNode(parentPath, false);
                if (parentNode != null && parentNode.childrenCount() == 0) {
                    recursiveRemoveWithParent(parentPath);
                }
            }
        });
    }

    // Read methods should be wrapped with a read lock, and write methods with a write lock

    @Override
    protected final PathTree.TreeNode findNode(QualifiedPath path, boolean create) {
        // Creating may add nodes and needs the write lock. A plain lookup shares the read lock.
        return create
            ? rwLockExecutor.withWriteLock(() -> super.findNode(path, true))
            : rwLockExecutor.withReadLock(() -> super.findNode(path, false));
    }

    @Override
    protected final PathTree.TreeNode findNode(QualifiedPath path, boolean create, Object[] valueArray) {
        return create
            ? rwLockExecutor.withWriteLock(() -> super.findNode(path, true, valueArray))
            : rwLockExecutor.withReadLock(() -> super.findNode(path, false, valueArray));
    }

    @Override
    public final Object[] getValuesOfPath(QualifiedPath path) {
        return rwLockExecutor.withReadLock(() -> super.getValuesOfPath(path));
    }

    @Override
    public final void clear() {
        rwLockExecutor.withWriteLock(super::clear);
    }

    @Override
    public final @Nullable N removeIfEmpty(QualifiedPath sourcePath) {
        return rwLockExecutor.withWriteLock(() -> super.removeIfEmpty(sourcePath));
    }

    @Override
    public final N remove(QualifiedPath sourcePath) {
        return rwLockExecutor.withWriteLock(() -> super.remove(sourcePath));
    }

    @Override
    public final N computeIfAbsent(QualifiedPath sourcePath, Function<QualifiedPath, N> supplier) {
        return rwLockExecutor.withWriteLock(() -> super.computeIfAbsent(sourcePath, supplier));
    }

    @Override
    public final N get(QualifiedPath sourcePath) {
        return rwLockExecutor.withReadLock(() -> super.get(sourcePath));
    }

    @Override
    public final boolean put(QualifiedPath sourcePath, N node) {
        return rwLockExecutor.withWriteLock(() -> super.put(sourcePath, node));
    }

    @Override
    public final List<String> getBranches(QualifiedPath path, boolean foldersOnly) {
        return rwLockExecutor.withReadLock(() -> super.getBranches(path, foldersOnly));
    }

    @Override
    public final List<String> getBranches(QualifiedPath path) {
        return rwLockExecutor.withReadLock(() -> super.getBranches(path));
    }


    @Override
    public final <R extends N> Collection<R> getAllNestedChildren(QualifiedPath parentPath) {
        return rwLockExecutor.withReadLock(() -> super.getAllNestedChildren(parentPath));
    }

    @Override
    public final <R extends N> Collection<R> getChildren(QualifiedPath parentPath) {
        return rwLockExecutor.withReadLock(() -> super.getChildren(parentPath));
    }

    @Override
    public final List<N> browse(QualifiedPath parentPath) {
        return rwLockExecutor.withReadLock(() -> super.browse(parentPath));
    }

    @Override
    public final int size() {
        return rwLockExecutor.withReadLock(super::size);
    }

    @Override
    protected final @NonNull TreeNode getRoot() {
        return rwLockExecutor.withReadLock(super::getRoot);
    }

    @Override
    protected final TreeNode instantiateNode(TreeNode parent, QualifiedPath path, int pos) {
        PathTree.TreeNode ret = new TreeNode(this, parent);

        // The node's path is the prefix up to and including pos: pos 1 of a/b/c gives a/b. A null
        // path hands the factory null.
        QualifiedPath nodePath = path == null ? null : path.subpath(0, pos + 1);
        ret.setLeafValue(nodeFactory.apply(nodePath));

        return ret;
    }

    // --- Expose locked contexts for external thread-safe iteration of internal collections

    public <T, E extends Exception> T withReadLock(CheckedSupplier<T, E> action) throws E {
        // For iterating returned collections or tree nodes under the lock. Anything kept past the
        // action is outside the lock and may go stale.
        return rwLockExecutor.withReadLock(action);
    }

    public <E extends Exception> void withReadLock(CheckedRunnable<E> action) throws E {
        rwLockExecutor.withReadLock(action);
    }

    public <T, E extends Exception> T withWriteLock(CheckedSupplier<T, E> action) throws E {
        return rwLockExecutor.withWriteLock(action);
    }

    public <E extends Exception> void withWriteLock(CheckedRunnable<E> action) throws E {
        rwLockExecutor.withWriteLock(action);
    }

}
