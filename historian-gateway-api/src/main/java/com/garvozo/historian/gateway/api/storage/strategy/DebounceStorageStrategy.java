/*
 * Collects submitted point lists into per-type queues and forwards them as merged batches. A flush
 * happens once submissions pause for the debounce time, or once the max wait time has passed since
 * the first submit after the previous flush, whichever comes first. Each submit records its time,
 * appends a batch under the shared queue lock, and starts a debounce timer and a max wait timer on
 * a single-thread scheduler if none is pending. When either timer fires, its forwarder starts a
 * flush on a single-thread executor, which snapshots each type's queue, merges it and passes it to
 * forwardPoints. Shutdown rejects new points and forwards whatever is still queued.
 */
package com.garvozo.historian.gateway.api.storage.strategy;

import com.google.common.base.Suppliers;
import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ChangePoint;
import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.data.StandardChangePointType;
import com.garvozo.historian.common.model.data.StandardComplexPointType;
import com.garvozo.historian.common.model.data.StandardDataPointType;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.historian.common.model.data.TemporalPointType;
import com.garvozo.historian.gateway.api.storage.TemporalPointBatch;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public class DebounceStorageStrategy extends PointStorageStrategy {
	
	/**
	 * Fixed order in which a flush or shutdown drains the queues; points queued under a type not
	 * listed here would not be flushed.
	 */
	private static final List<TemporalPointType> SUPPORTED_QUEUE_TYPES = List.of(
			StandardChangePointType.SOURCE_CHANGE,
			StandardComplexPointType.GENERIC,
			StandardChangePointType.GENERIC,
			StandardDataPointType.ATOMIC
	);
	
	private static final QualityCode SHUTDOWN_FAILURE_CODE = QualityCode.Bad_Failure.derive("The historian debouncer has been shut down. No data will be processed.");

	private final LoggerEx logger;
	private final DebounceBatchConfig config;
	/**
	 * Both executors are memoized, so they are created on first use and then reused; each has a
	 * single thread.
	 */
	private final Supplier<ExecutorService> executor;
	private final Supplier<ScheduledExecutorService> scheduler;
	/**
	 * Guards the queues, both timer futures, lastSubmitTime and the forwarder hand-off; Java
	 * monitors are reentrant, so the nested synchronized calls below do not block.
	 */
	private final Object queueLock = new Object();
	private final PointQueueManager<?> queueManager = new PointQueueManager<>();
	
	/**
	 * The two forwarders keep their own cancel flags but share the forwarding and processPending
	 * flags, so a timer firing during a flush records a pending request instead of starting a
	 * second flush.
	 */
	private final PointForwarder debounce = new PointForwarder();
	private @Nullable ScheduledFuture<?> debounceFuture;
	
	private final PointForwarder maxWait = new PointForwarder();
	private @Nullable ScheduledFuture<?> maxWaitFuture;
	
	/**
	 * Wall-clock milliseconds of the latest submit or flush, read by runDebounce to decide whether
	 * the quiet period has elapsed.
	 */
	private long lastSubmitTime;
	private final AtomicBoolean shutdown = new AtomicBoolean();
	
	/**
	 * forwarding is true while a flush is dispatched; processPending records that another run was
	 * requested meanwhile.
	 */
	private final AtomicBoolean forwarding = new AtomicBoolean();
	private final AtomicBoolean processPending = new AtomicBoolean();
	
	private DebounceStorageStrategy(DebounceBatchConfig config) {
		this.config = config;
		this.executor = Suppliers.memoize(() -> createExecutor(config.key()));
		this.scheduler = Suppliers.memoize(() -> createScheduler(config.key()));
		this.logger = LoggerEx.newBuilder()
				.mdcContext("historian-name", config.key())
				.build("historian.storage.strategy", "debouncer");
	}
	
	public static DebounceStorageStrategy create(DebounceBatchConfig config) {
		return new DebounceStorageStrategy(config);
	}
	
	public static DebounceStorageStrategy createDefault(String processorName) {
		return create(DebounceBatchConfig.createDefault(processorName));
	}
	
	private static ExecutorService createExecutor(String key) {
		return Executors.newSingleThreadExecutor(
				TPC.newThreadFactory("debouncer-forwarder[" + key + "]", "historian")
		);
	}
	
	private static ScheduledExecutorService createScheduler(String key) {
		return Executors.newSingleThreadScheduledExecutor(
				TPC.newThreadFactory("debouncer-scheduler[" + key + "]", "historian")
		);
	}

	@Override
	public CompletionStage<StorageResult<AtomicPoint<?>>> processAtomic(List<AtomicPoint<?>> atomicPoints) {
		return processPoints(atomicPoints, StandardDataPointType.ATOMIC);
	}

	@Override
	public <C extends ComplexPoint<?>> CompletionStage<StorageResult<C>> processComplex(List<C> complexPoints) {
		return processPoints(complexPoints, StandardComplexPointType.GENERIC);
	}

	@Override
	public <C extends ChangePoint<?>> CompletionStage<StorageResult<C>> processChanges(List<C> changePoints) {
		// The queue is chosen from the first point only: a list whose first point is a
		// SOURCE_CHANGE goes whole into that queue, and any other first type sends the whole list
		// to the generic change queue.
		if (changePoints.isEmpty()) {
			return CompletableFuture.completedFuture(StorageResult.none());
		}
		C firstPoint = changePoints.get(0);
		if (firstPoint.type() == StandardChangePointType.SOURCE_CHANGE) {
			return processPoints(changePoints, StandardChangePointType.SOURCE_CHANGE);
		}
		return processPoints(changePoints, StandardChangePointType.GENERIC);
	}
	
	private void scheduleDebounce(long delay) {
		synchronized (queueLock) {
			// Schedule the debounce timer if we don't already have a task
			if (debounceFuture == null) {
				debounceFuture = scheduler.get()
						.schedule(this::runDebounce, delay, TimeUnit.MILLISECONDS);
			}
		}
	}

	private void runDebounce() {
		synchronized (queueLock) {
			// Cleared first so that scheduleDebounce below sees no pending task and can install
			// the retry.
			debounceFuture = null;
			// If the time since the last element is at least the debounce time, we forward queues immediately,
			// If not, we reschedule a new future to try again after the debounce time has been reached
			long timeSinceSubmit = System.currentTimeMillis() - lastSubmitTime;
			// With a 250 ms debounce, a submit at 0 schedules a check at 250. If another submit
			// came at 200, the check sees 50 ms of quiet and reschedules 200 ms later, at 450, so
			// forwarding waits for 250 ms after the last submit.
			if (timeSinceSubmit >= config.debounceTime().toMillis()) {
				debounce.run();
			} else {
				scheduleDebounce(config.debounceTime().toMillis() - timeSinceSubmit);
			}
		}
	}

	private void scheduleMaxWait() {
		synchronized (queueLock) {
			// Schedule max wait timer if we don't already have a task
			// or the previous task was canceled before being executed
			if (maxWaitFuture == null || maxWait.canceled) {
				// Clears the cancel flag left by cancelMaxWait so the new timer is allowed to run.
				maxWait.reset();
				maxWaitFuture = scheduler.get()
						.schedule(maxWait, config.maxWaitTime().toMillis(), TimeUnit.MILLISECONDS);
			}
		}
	}

	private void cancelDebounce() {
		synchronized (queueLock) {
			if (debounceFuture != null) {
				// Cancel the debounce timer if it was queued and stop any future attempts to re-queue
				debounce.cancel();
				// cancel(false) lets a task that already started carry on, and the forwarder's
				// cancel flag then makes its run return without flushing.
				debounceFuture.cancel(false);
				debounceFuture = null;
			}
		}
	}

	private void cancelMaxWait() {
		synchronized (queueLock) {
			if (maxWaitFuture != null) {
				// Cancel the max wait timer if it was queued, and stop any future attempts to re-queue
				maxWait.cancel();
				maxWaitFuture.cancel(false);
				maxWaitFuture = null;
			}
		}
	}
	
	private <P extends TemporalPoint<?, ?>> CompletionStage<StorageResult<P>> processPoints(List<P> points, TemporalPointType queueType) {
		if (!points.isEmpty()) {
			logger.debugf("Processing %,d points for type: %s", points.size(), points.get(0).getClass().getSimpleName());
		}
		
		if (shutdown.get()) {
			// Shutdown has been called, return early
			return CompletableFuture.completedFuture(StorageResult.failure(SHUTDOWN_FAILURE_CODE, points));
		}
		
		if (points.isEmpty()) {
			// There's nothing to process, return early
			return CompletableFuture.completedFuture(StorageResult.none());
		}
		
		// The batch is built around this future, and its result stage is what the caller receives.
		CompletableFuture<StorageResult<P>> future = new CompletableFuture<>();
		TemporalPointBatch<P> batch = new TemporalPointBatch<>(points, future);
		
		synchronized (queueLock) {
			// Rechecked under the lock, since shutdown stops the scheduler under it.
			if (shutdown.get()) {
				return CompletableFuture.completedFuture(StorageResult.failure(SHUTDOWN_FAILURE_CODE, points));
			}
			// Update the last submit time to track when to run the debounce task
			lastSubmitTime = System.currentTimeMillis();
			// Add the point to the manager and schedule maxWait and debounce tasks
			queueManager.addToQueue(queueType, batch);
			// Both calls do nothing while their timer is pending, so a steady stream of submits
			// keeps one debounce timer that extends itself and one max wait timer that bounds the
			// total delay.
			scheduleDebounce(config.debounceTime().toMillis());
			scheduleMaxWait();
		}
		
		return batch.result();
	}

	@Override
	public void shutdown() {
		shutdown.set(true);

		synchronized (queueLock) {
			// Stopping both executors under the lock means any processPoints call that passed its
			// locked shutdown recheck has already finished scheduling. Because the executors are
			// memoized, if nothing was ever submitted these calls create them just to stop them.
			scheduler.get().shutdown();
			executor.get().shutdown();
			if (queueManager.isEmpty()) {
				// Nothing to do here
				return;
			}

			// Timers are cancelled before draining so they do not flush the same queues; each
			// remaining snapshot goes straight to forwardPoints on the calling thread instead of
			// through the stopped executor.
			cancelMaxWait();
			cancelDebounce();
			SUPPORTED_QUEUE_TYPES.forEach(type ->
					queueManager.getSnapshotBatch(type)
							.ifPresent(this::forwardPoints)
			);
		}
	}

	/**
	 * Runnable used as a timer task; running it only hands a flush to the executor, so storage
	 * work runs on the executor thread rather than the scheduler thread.
	 */
	private class PointForwarder implements Runnable {
		
		/**
		 * Once set, run returns without flushing until reset is called, and only scheduleMaxWait
		 * calls reset.
		 */
		private volatile boolean canceled;

		private void reset() {
			canceled = false;
		}

		private void cancel() {
			canceled = true;
		}

		private void flush() {
			try {
				logger.debugf("Flushing all storage queues.");
				// An exception from any type is logged here and stops the types after it in this
				// pass.
				SUPPORTED_QUEUE_TYPES.forEach(this::flushQueue);
			} catch (Exception e) {
				logger.error("Error flushing queues.", e);
			}
		}

		private void flushQueue(TemporalPointType type) {
			logger.debugf("Flushing storage queue for type: %s", type);
			
			Optional<TemporalPointBatch<?>> optionalBatch;
			synchronized (queueLock) {
				optionalBatch = queueManager.getSnapshotBatch(type);
				// Resetting the submit time and cancelling the max wait timer starts a new window:
				// a pending debounce check waits a full debounce time from now, and the next
				// submit schedules a fresh max wait timer.
				lastSubmitTime = System.currentTimeMillis();
				cancelMaxWait();
			}

			if (optionalBatch.isEmpty()) {
				// There are no points for this type, return early
				logger.debugf("No points to flush for type: %s", type);
				// Each type path calls completeForward, either at once or when the batch's result
				// completes; this clears forwarding and starts one pending run if one was
				// requested.
				completeForward();
			} else {
				// Process the points and log the result afterward
				TemporalPointBatch<?> batch = optionalBatch.get();
				long startTime = System.currentTimeMillis();
				batch.result().whenComplete(
						(result, throwable) -> {
							// A null result means the stage completed exceptionally; logging is
							// skipped but completeForward still runs.
							if (result != null) {
								logMessage(type, result, startTime);
							}
							completeForward();
						}
				);
				forwardPoints(batch);
			}
		}

		private void logMessage(TemporalPointType type, StorageResult<?> result, long startTime) {
			if (result.qualityCode().isGood()) {
				logger.debugf("Successfully stored %,d points for type: %s. Finished in %s.",
						result.successfulData().size(), type, FormatUtil.formatDurationSince(startTime)
				);
			} else {
				// A failure that carries an exception is logged as an error with it; one without
				// is only a warning.
				Optional<Exception> exception = result.error();
				if (exception.isEmpty()) {
					logger.warnf("Failed to store %,d points for type: %s",
							result.failedData().size(), type
					);
				} else {
					logger.errorf("Failed to store %,d points for type: %s",
							result.failedData().size(), type, exception.get()
					);
				}
			}
		}

		@Override
		public void run() {
			synchronized (queueLock) {
				if (canceled) return;

				// A run arriving while a flush is in progress sets processPending rather than
				// starting a second concurrent flush, and completeForward replays it later.
				if (!forwarding.compareAndSet(false, true)) {
					// The process is already running, mark that we have another attempt pending and return early
					processPending.set(true);
				} else {
					// Start processing points
					executor.get().execute(this::flush);
				}
			}
		}
		
		private void completeForward() {
			synchronized (queueLock) {
				forwarding.set(false);
				if (processPending.compareAndSet(true, false)) {
					// There's another queued run of the forwarder, execute it
					executor.get().execute(this);
				}
			}
		}
	}
	
	
	/**
	 * Manages the queues for different point types.
	 * <p>
	 * All methods synchronize on the strategy's queue lock.
	 */
	private class PointQueueManager<P extends TemporalPoint<?, ?>> {
		
		private final Map<TemporalPointType, List<TemporalPointBatch<P>>> queues;
		
		public PointQueueManager() {
			queues = new HashMap<>(SUPPORTED_QUEUE_TYPES.size());
		}
		
		private boolean isEmpty() {
			synchronized (queueLock) {
				return queues.values()
						.stream()
						.allMatch(List::isEmpty);
			}
		}
		
		private <T extends TemporalPoint<?, ?>> void addToQueue(TemporalPointType type, TemporalPointBatch<T> batch) {
			synchronized (queueLock) {
				// Queues are created lazily per type, so isEmpty only sees types that have
				// received batches.
				List<TemporalPointBatch<P>> queue = queues.computeIfAbsent(type, t -> new ArrayList<>());
				
				@SuppressWarnings("unchecked")
				TemporalPointBatch<P> cast = (TemporalPointBatch<P>) batch;
				
				queue.add(cast);
			}
		}
		
		private Optional<TemporalPointBatch<?>> getSnapshotBatch(TemporalPointType type) {
			List<TemporalPointBatch<P>> batches;
			synchronized (queueLock) {
				List<TemporalPointBatch<P>> queue = queues.get(type);
				
				if (queue == null || queue.isEmpty()) {
					return Optional.empty();
				}
				
				// Copy the batch queue and clear the original
				batches = new ArrayList<>(queue);
				queue.clear();
			}
			
			return Optional.of(TemporalPointBatch.combine(batches));
		}
	}
}
