/*
 * Outcome of a storage request between gateways: a code, plus the created session's tag ids when
 * the code is SESSION_CREATED. Instances come only from the static factories. The downgrade method
 * maps this object onto the deprecated class of the same name in the older package.
 */
package com.garvozo.historian.gateway.distributed;

import java.io.Serializable;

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

    /**
     * Maps each code to the matching older factory, and SESSION_UNKNOWN falls through to
     * unknownIds. The tag id array is handed on without copying.
     */
    public com.garvozo.gateway.tags.history.distributed.StorageResult downgrade() {
        if (Result.OK == result)
            return com.garvozo.gateway.tags.history.distributed.StorageResult.ok();

        if (Result.SESSION_CREATED == result)
            return com.garvozo.gateway.tags.history.distributed.StorageResult.sessionCreated(tagIds);

        return com.garvozo.gateway.tags.history.distributed.StorageResult.unknownIds();
    }
}
