package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ChangePoint;
import com.garvozo.historian.common.model.data.ComplexPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Container for various types of data points (atomic, complex, and change points).
 * This class is used to collect and hold different types of data points
 * before they are processed or stored. It provides type-safe access
 * to fetch collected points separately by type.
 * The class is mutable and designed to be populated during data collection.
 *
 */
public final class CollectedPoints {
    /**
     * Each point kind has its own list, kept in insertion order. Duplicates and nulls are stored
     * as given.
     */
    private final List<AtomicPoint<?>> atomicPoints = new ArrayList<>();
    private final List<ComplexPoint<?>> complexPoints = new ArrayList<>();
    private final List<ChangePoint<?>> changePoints = new ArrayList<>();

    /**
     * Instances come only from create(), which always returns a new, empty collection.
     */
    private CollectedPoints() {
    }

    /**
     * Adds an atomic point to the collection.
     *
     * @param atomicPoint The atomic point to add
     */
    public void addAtomicPoint(AtomicPoint<?> atomicPoint) {
        // Nothing here synchronizes, so adds from several threads need outside locking.
        atomicPoints.add(atomicPoint);
    }

    /**
     * Adds a complex point to the collection.
     *
     * @param complexPoint The complex point to add
     */
    public void addComplexPoint(ComplexPoint<?> complexPoint) {
        complexPoints.add(complexPoint);
    }

    /**
     * Adds a change point to the collection.
     *
     * @param changePoint The change point to add
     */
    public void addChangePoint(ChangePoint<?> changePoint) {
        changePoints.add(changePoint);
    }

    /**
     * Gets the collected atomic points.
     * The returned list is unmodifiable.
     *
     * @return Immutable list of atomic points
     */
    public List<AtomicPoint<?>> getAtomicPoints() {
        // The view is backed by the live list. Points added later appear in a view already handed
        // out.
        return Collections.unmodifiableList(atomicPoints);
    }

    /**
     * Gets the collected complex points.
     * The returned list is unmodifiable.
     *
     * @return Immutable list of complex points
     */
    public List<ComplexPoint<?>> getComplexPoints() {
        return Collections.unmodifiableList(complexPoints);
    }

    /**
     * Gets the collected change points.
     * The returned list is unmodifiable.
     *
     * @return Immutable list of change points
     */
    public List<ChangePoint<?>> getChangePoints() {
        return Collections.unmodifiableList(changePoints);
    }

    /**
     * Checks if this collection contains any atomic points.
     *
     * @return true if atomic points exist, false if the list is empty
     */
    public boolean hasAtomicPoints() {
        // These checks let callers skip a point kind without building a view.
        return !atomicPoints.isEmpty();
    }

    /**
     * Checks if this collection contains any complex points.
     *
     * @return true if complex points exist, false if the list is empty
     */
    public boolean hasComplexPoints() {
        return !complexPoints.isEmpty();
    }

    /**
     * Checks if this collection contains any change points.
     *
     * @return true if change points exist, false if the list is empty
     */
    public boolean hasChangePoints() {
        return !changePoints.isEmpty();
    }

    /**
     * Creates a new empty collection of points.
     *
     * @return A new empty CollectedPoints instance
     */
    public static CollectedPoints create() {
        // Each call gives an independent collection, so a snapshot never shares lists with
        // another.
        return new CollectedPoints();
    }
}
