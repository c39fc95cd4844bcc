/*
 * Forwards each submitted point list as its own batch, in arrival order, with no delay or merging.
 * Submits append to a queue guarded by the strategy's monitor and start one drain task on a
 * single-thread executor if none is running. That task polls batches one at a time and passes each
 * to forwardPoints. Shutdown rejects new lists, stops the executor and fails any batch still
 * queued with the shutdown quality code.
 */
package com.garvozo.historian.gateway.api.storage.strategy;

import com.garvozo.historian.common.model.data.AtomicPoint;
import com.garvozo.historian.common.model.data.ChangePoint;
import com.garvozo.historian.common.model.data.ComplexPoint;
import com.garvozo.historian.common.model.data.StorageResult;
import com.garvozo.historian.common.model.data.TemporalPoint;
import com.garvozo.historian.common.model.data.TemporalPointType;
import com.garvozo.historian.gateway.api.storage.TemporalPointBatch;
import com.garvozo.ignition.common.execution.TPC;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImmediateStorageStrategy extends PointStorageStrategy {
	
	private final ExecutorService executor;
	private final PointForwarder forwarder = new PointForwarder();
	private final AtomicBoolean shutdown = new AtomicBoolean();
	
	
	private ImmediateStorageStrategy(ExecutorService executor) {
		this.executor = executor;
	}
	
	public static ImmediateStorageStrategy create(String key) {
		return new ImmediateStorageStrategy(createExecutor(key));
	}

	private static ExecutorService createExecutor(String key) {
		return Executors.newSingleThreadExecutor(
				TPC.newThreadFactory("point-forwarder[" + key + "]", "historian")
		);
	}
	
	@Override
	public CompletionStage<StorageResult<AtomicPoint<?>>> processAtomic(List<AtomicPoint<?>> atomicPoints) {
		return process(atomicPoints);
	}
	
	@Override
	public <C extends ComplexPoint<?>> CompletionStage<StorageResult<C>> processComplex(List<C> complexPoints) {
		return process(complexPoints);
	}
	
	@Override
	public <C extends ChangePoint<?>> CompletionStage<StorageResult<C>> processChanges(List<C> changePoints) {
		return process(changePoints);
	}
	
	private <T extends TemporalPointType, P extends TemporalPoint<?, T>> CompletionStage<StorageResult<P>> process(List<P> points) {
		if (shutdown.get()) {
			// Shutdown has been called, return early
			return CompletableFuture.completedFuture(StorageResult.failure(SHUTDOWN_FAILURE_CODE, points));
		}
		
		// Shortcut for empty list
		if (points.isEmpty()) {
			// Empty input is reported as a success carrying the empty list, without touching the
			// executor.
			return CompletableFuture.completedFuture(StorageResult.success(points));
		}
		
		TemporalPointBatch<P> batch = TemporalPointBatch.of(points);
		
		// queueBatch and run both use this monitor, so the queue and the processing flag change
		// together.
		synchronized (this) {
			// Forward the batch to be pushed to executors
			try {
				forwarder.queueBatch(batch);
			} catch (RejectedExecutionException e) {
				// A rejected execute means the executor has been shut down; queueBatch has already
				// removed the batch, so it is failed here instead.
				return CompletableFuture.completedFuture(StorageResult.failure(SHUTDOWN_FAILURE_CODE, points));
			}
		}
		
		return batch.result();
	}
	
	@Override
	public void shutdown() {
		shutdown.set(true);
		try {
			executor.shutdown();
			// Waits up to 5 s for queued forwarding, then interrupts it; batches still pending
			// afterward get the shutdown failure and are removed.
			if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
		}
		// This is the same monitor as process and run, so no batch is added or polled while the
		// leftovers are failed and cleared.
		synchronized (this) {
			for (TemporalPointBatch<?> pending : forwarder.pendingBatches) {
				failPending(pending);
			}
			forwarder.pendingBatches.clear();
		}
	}

	private static <P extends TemporalPoint<?, ?>> void failPending(TemporalPointBatch<P> batch) {
		batch.result().complete(StorageResult.failure(SHUTDOWN_FAILURE_CODE, batch.points()));
	}
	
	
	private class PointForwarder implements Runnable {
		
		private final AtomicBoolean processing = new AtomicBoolean();
		private final Queue<TemporalPointBatch<?>> pendingBatches = new LinkedList<>();
		
		/**
		 * Callers must hold the strategy's monitor. Only the call that flips processing from false
		 * to true submits the drain task, so at most one drain task is queued or running.
		 */
		public void queueBatch(TemporalPointBatch<?> batch) {
			pendingBatches.add(batch);
			
			// Only start processing if not already processing
			if (processing.compareAndSet(false, true)) {
				try {
					executor.execute(this);
				} catch (RejectedExecutionException e) {
					// Undoes both changes so a later call can still try to start the drain task.
					pendingBatches.remove(batch);
					processing.set(false);
					throw e;
				}
			}
		}
		
		@Override
		public void run() {
			while (true) {
				final TemporalPointBatch<?> batch;
				
				// Clearing processing in the same locked step that finds the queue empty means a
				// batch added afterward sees the flag false and starts a new task.
				synchronized (ImmediateStorageStrategy.this) {
					// Grab the oldest batch in the queue and return if there aren't any remaining
					batch = pendingBatches.poll();
					if (batch == null) {
						processing.set(false);
						return;
					}
				}
				
				// Forwarding runs outside the lock so new batches can be queued while a slow store
				// is in progress.
				forwardPoints(batch);
			}
		}
	}
}
