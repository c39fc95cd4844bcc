// Stand-in for the host platform: data whose failed items can be marked for another attempt.
package com.garvozo.ignition.gateway.storeforward.data;

public interface RetryPersistentData<T> extends PersistentData {

    enum RetryState {
        NONE, ATTEMPTED
    }

    enum DataState {
        GOOD, BAD
    }

    boolean retryEnabled();

    void setRetry(RetryState state);

    void markAs(T item, DataState state);

    void setFailureReason(Exception reason);
}
