package com.garvozo.historian.gateway.api.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

/**
 * A representation of a node persisted in the historian
 */
public interface HistoricalNode {

    /**
     * Identifier assigned by the historian. Key mapping in AbstractQueryEngine goes by source
     * path, not by this value.
     */
    UUID nodeId();

    /**
     * The unique source path identifying this node.
     */
    QualifiedPath source();

    /**
     * The data type of the node, if available/known.
     */
    Optional<DataType> dataType();

    /**
     * The time this node was created in the historian.
     */
    Instant createdTime();

    /**
     * The time this node was retired/removed/deleted. If empty, this node has not been retired.
     */
    Optional<Instant> retiredTime();
}
