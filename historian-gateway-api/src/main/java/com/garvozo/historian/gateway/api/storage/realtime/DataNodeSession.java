package com.garvozo.historian.gateway.api.storage.realtime;

import com.garvozo.historian.common.model.data.DataPoint;
import com.garvozo.historian.common.model.data.MetadataPoint;
import com.garvozo.historian.common.model.data.SourceChangePoint;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.concurrent.CompletionStage;

/**
 * Session for handling real-time data collection and storage for a single tag/expression source path.
 *
 * <p>DataNodeSession provides the real-time data handling interface for a specific tag. It is created
 * by a {@link DataCollector} via {@link DataCollector#createNodeSession} and receives incoming data changes,
 * which are gathered through {@link DataCollector#executeDataCollection} and handled according to the session's
 * collection mode (manual or streaming).
 *
 * <h2>Session Modes</h2>
 *
 * <p>Sessions operate in one of two modes determined by their associated {@link CollectionMode}:
 *
 * <h3>Manual Mode</h3>
 * <ul>
 *   <li>Data changes are held in an internal buffer until the next data collection</li>
 *   <li>Each buffered change replaces the previous value (no history accumulation)</li>
 *   <li>Data submission occurs only when {@link DataCollector#executeDataCollection} is triggered externally</li>
 *   <li>Provides precise control over when data is written to storage</li>
 *   <li>Ideal for on-demand data collection scenarios</li>
 * </ul>
 *
 * <h3>Streaming Mode</h3>
 * <ul>
 *   <li>Data changes are automatically collected and submitted at regular intervals</li>
 *   <li>Buffered changes accumulate until the scheduled collection period</li>
 *   <li>Provides consistent, automated data flow for continuous monitoring</li>
 *   <li>Ideal for real-time data streaming scenarios</li>
 * </ul>
 *
 * <h2>Data Collection Methods</h2>
 *
 * <p>Sessions receive data through different methods depending on the data type:
 *
 * <ul>
 *   <li>{@link #processDataChange(DataPoint)} - Receives numerical/string value changes</li>
 *   <li>{@link #processMetadataChange(MetadataPoint)} - Receives metadata updates (tag documentation, etc.)</li>
 *   <li>{@link #processSourceChange(SourceChangePoint)} - Receives path change notifications</li>
 * </ul>
 *
 * <h2>Session Lifecycle</h2>
 *
 * <ol>
 *   <li><b>Creation:</b> Session created by DataCollector.createNodeSession()</li>
 *   <li><b>Data Processing:</b> Receives and buffers data changes based on collection mode</li>
 *   <li><b>Data Collection:</b> Provides buffered data to collector when data collection is executed</li>
 *   <li><b>Reset:</b> Clears internal buffers and resets state</li>
 *   <li><b>Release:</b> Session removes itself from collector</li>
 *   <li><b>Retirement:</b> Marks source as no longer valid</li>
 * </ol>
 *
 * @see DataCollector
 * @see CollectionMode
 * @see CollectorId
 * @see SourceChangePoint
 * @see MetadataPoint
 */
public interface DataNodeSession {

    /**
     * In this package, sessions from AbstractDataCollector report AVAILABLE and ErroredNodeSession
     * reports UNAVAILABLE. UNSUPPORTED is not returned by any implementation shown here.
     */
    enum AvailabilityStatus {
        /**
         * A data node type that is useable by the collector (ie, the target expression/source exists)
         **/
        AVAILABLE,
        /**
         * A data node that is transiently unavailable (Target expression had transient error
         * such as bad quality or never existed). A collector may attempt to recreate a new node to utilize this status.
         **/
        UNAVAILABLE,
        /**
         * A data node that is unavailable and unlikely to become available.
         * Nodes of this type should _not_ be auto-recreated.
         * This type should be paired with an Error {@link QualityCode} to minimize ambiguity.
         **/
        UNSUPPORTED,
        ;
    }

    /**
     * The sessions in this package check each incoming point's source against the session's
     * current path. On a mismatch they throw SourcePathMismatchException from the call itself
     * rather than returning a stage with a bad quality. After a successful processSourceChange,
     * only points carrying the new path are accepted. Retiring a session does not release it, so
     * release() must still be called to free the path for a new session.
     */
    AvailabilityStatus getAvailabilityStatus();

    /**
     * Processes a data point representing a value change for the tag/source associated with this session.
     *
     * <p>This method is called when a new value is available for the tag to which this session is attached,
     * ie one that matches the source path configured for this session.
     *
     * <p>The behavior depends on the session's collection mode:
     * <ul>
     *   <li><b>Manual Mode:</b> Stores/replaces the current value in internal buffer</li>
     *   <li><b>Streaming Mode:</b> Appends the value to the internal buffer of pending values</li>
     * </ul>
     *
     * <p>The returned CompletionStage allows for asynchronous processing and provides
     * the quality code indicating the success or failure of the operation.
     *
     * @param dataPoint the data point representing the new value for the tag,
     *                  including source path, data type, and the actual value
     * @return a CompletionStage that completes with the QualityCode indicating the
     *         result of processing the data change
     * @see DataPoint
     * @see QualityCode
     */
    CompletionStage<QualityCode> processDataChange(DataPoint<?> dataPoint);

    /**
     * Processes a source change notification indicating that the source path has changed.
     *
     * <p>This method is called when the source path for the associated expression has changed.
     * This can occur when:
     * <ul>
     *   <li>The underlying tag or datasource is renamed or moved</li>
     *   <li>Parameters that affect the expression are changed</li>
     *   <li>The expression itself is modified to return values from a different source</li>
     * </ul>
     *
     * <p>The session should update its internal source reference using the new source path
     * provided in the change point, maintaining continuity of data collection.
     *
     * @param sourceChange a SourceChangePoint containing the old and new paths and the change timestamp
     * @return a CompletionStage that completes with the QualityCode indicating the
     *         result of processing the source change
     * @see SourceChangePoint
     */
    CompletionStage<QualityCode> processSourceChange(SourceChangePoint sourceChange);

    /**
     * Retires the node associated with this session, indicating it will no longer produce values.
     * This method should be called when a node is deleted or is otherwise no longer valid.
     *
     * <p>After retiring a node, the session should not be used further. The only method call after
     * retirement (if successful) should be {@link #release()} to release any resources associated with this session.
     *
     * @return a CompletionStage that completes with the QualityCode indicating the
     *         result of retiring the node
     */
    CompletionStage<QualityCode> retireNode();

    /**
     * Processes a metadata change for the tag/source associated with this session.
     *
     * <p>This method is called when the metadata (context properties) for the tag
     * have been updated. Metadata includes descriptive information about the tag
     * such as description, engineering units, alarm limits, and custom properties.
     *
     * <p>Metadata processing differs from data processing in that:
     * <ul>
     *   <li>Metadata changes are typically less frequent than value changes</li>
     *   <li>Metadata represents persistent descriptive information</li>
     *   <li>Multiple metadata properties can be updated in a single change point</li>
     *   <li>Metadata changes are still subject to the session's collection mode behavior</li>
     * </ul>
     *
     * @param metadata a MetadataPoint containing the tag's updated metadata properties
     * @return a CompletionStage that completes with the QualityCode indicating the
     *         result of processing the metadata change
     * @see MetadataPoint
     */
    CompletionStage<QualityCode> processMetadataChange(MetadataPoint metadata);

    /**
     * Resets the session's internal state.
     *
     * <p>NOTE: Sessions are generally expected to be reset at the end of a scan/write,
     * so this method should usually be a noop.
     *
     * <p>This method clears any buffered data or intermediate state within the session,
     * preparing it for clean operation. The reset behavior depends on the session's
     * collection mode:
     *
     * <ul>
     *   <li><b>Manual Mode:</b> Clears the current buffered value</li>
     *   <li><b>Streaming Mode:</b> Clears all pending buffered values</li>
     * </ul>
     *
     * <p>A reset typically occurs after data has been successfully processed, preparing the
     * session for a group of data changes for the next data collection.
     *
     * @return a CompletionStage that completes with the QualityCode indicating the
     *         result of the reset operation
     */
    CompletionStage<QualityCode> reset();


    /**
     * Releases resources associated with this session, removing it from the associated {@link DataCollector}.
     * Implementations of this method should assume the session was retired and not attempt further interaction with the source.
     */
    void release();


    /**
     * Attaches an observer to this session to receive notifications about status changes,
     * and the session is not already attached to the observer.
     *
     * @param observer the observer to attach
     * @return true if the observer was added, false if it was already added
     */
    boolean attachObserver(NodeSessionObserver observer);

    /**
     * Detaches an observer from this session, and the session is currently attached to the observer.
     *
     * @param observer the observer to detach
     * @return true if the observer was removed, false if it was not attached
     */
    boolean detachObserver(NodeSessionObserver observer);
}
