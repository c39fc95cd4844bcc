/*
 * Holds and validates the timing and size limits for a debounced batch identified by a key. The
 * compact constructor rejects null fields, non-positive durations or size, and a debounce time
 * longer than the max wait. The builder starts from defaults and leaves every check to build.
 */
package com.garvozo.historian.gateway.api.storage.strategy;

import java.time.Duration;
import java.util.Objects;

public record DebounceBatchConfig(String key,
								  Duration debounceTime,
								  Duration maxWaitTime,
								  int maxBatchSize) {

	private static final Duration DEFAULT_DEBOUNCE_TIME = Duration.ofMillis(250);
	private static final Duration DEFAULT_MAX_WAIT_TIME = Duration.ofSeconds(1);
	private static final int DEFAULT_MAX_BATCH_SIZE = 100_000;
	
	public DebounceBatchConfig {
		Objects.requireNonNull(key, "key must not be null");
		Objects.requireNonNull(debounceTime, "debounceTime must not be null");
		Objects.requireNonNull(maxWaitTime, "maxWaitTime must not be null");
		
		if (debounceTime.isNegative() || debounceTime.isZero()) {
			throw new IllegalArgumentException("debounceTime must be positive");
		}
		if (maxWaitTime.isNegative() || maxWaitTime.isZero()) {
			throw new IllegalArgumentException("maxWaitTime must be positive");
		}
		if (maxBatchSize <= 0) {
			throw new IllegalArgumentException("maxBatchSize must be positive");
		}
		// Equal times are allowed; for example, a 2000 ms debounce with the default 1000 ms max
		// wait is rejected here.
		if (debounceTime.compareTo(maxWaitTime) > 0) {
			throw new IllegalArgumentException("debounceTime cannot be larger than maxWaitTime");
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * The key has no default, so a null key here fails the constructor's null check.
	 */
	public static DebounceBatchConfig createDefault(String key) {
		return builder().key(key).build();
	}
	
	/**
	 * Setters do no checks, so an invalid combination surfaces only when build calls the
	 * constructor.
	 */
	public static class Builder {
		private Duration debounceTime = DEFAULT_DEBOUNCE_TIME;
		private Duration maxWaitTime = DEFAULT_MAX_WAIT_TIME;
		private int maxBatchSize = DEFAULT_MAX_BATCH_SIZE;
		private String key;
		
		public Builder key(String key) {
			this.key = key;
			return this;
		}
		
		public Builder debounceTime(Duration debounceTime) {
			this.debounceTime = debounceTime;
			return this;
		}
		
		public Builder debounceTimeMillis(long millis) {
			return debounceTime(Duration.ofMillis(millis));
		}
		
		public Builder maxWaitTime(Duration maxWaitTime) {
			this.maxWaitTime = maxWaitTime;
			return this;
		}
		
		public Builder maxWaitTimeMillis(long millis) {
			return maxWaitTime(Duration.ofMillis(millis));
		}
		
		public Builder maxBatchSize(int maxBatchSize) {
			this.maxBatchSize = maxBatchSize;
			return this;
		}
		
		public DebounceBatchConfig build() {
			return new DebounceBatchConfig(key, debounceTime, maxWaitTime, maxBatchSize);
		}
	}
}
