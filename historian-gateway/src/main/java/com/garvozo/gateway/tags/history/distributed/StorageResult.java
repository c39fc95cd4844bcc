/*
 * Holds the outcome of a storage request: a result code and, only for a newly created session, the
 * tag id array. The constructors are private, so instances come from the three static factories,
 * and the newer StorageResult's downgrade produces this type.
 */
package com.garvozo.gateway.tags.history.distributed;

import java.io.Serializable;

@Deprecated(since = "8.3.0")
public class StorageResult implements Serializable {

    public enum Result {
        OK,
        SESSION_CREATED,
        SESSION_UNKNOWN
    }

    Result result;
    Long[] tagIds;

    private StorageResult(Result res) {
        this.result = res;
    }

    /**
     * Sets the code to SESSION_CREATED and keeps the given array as is, without copying it.
     */
    private StorageResult(Long[] tagIds) {
        this.result = Result.SESSION_CREATED;
        this.tagIds = tagIds;
    }

    public static StorageResult ok() {
        return new StorageResult(Result.OK);
    }

    public static StorageResult sessionCreated(Long[] tagIds) {
        return new StorageResult(tagIds);
    }

    public static StorageResult unknownIds() {
        return new StorageResult(Result.SESSION_UNKNOWN);
    }

    public Result getResult() {
        return this.result;
    }

    public Long[] getTagIds() {
        return this.tagIds;
    }

}
