// Stand-in for the host platform: how a sync pass ended, and the sync id to carry on from.
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.model.values.QualityCode;

public final class SyncResult {

    private final boolean success;
    private final long syncId;
    private final QualityCode quality;

    private SyncResult(boolean success, long syncId, QualityCode quality) {
        this.success = success;
        this.syncId = syncId;
        this.quality = quality;
    }

    public static SyncResult success(long nextSyncId) {
        return new SyncResult(true, nextSyncId, QualityCode.Good);
    }

    public static SyncResult failure(QualityCode quality) {
        return new SyncResult(false, -1, quality);
    }

    public boolean isSuccess() {
        return success;
    }

    public long getSyncId() {
        return syncId;
    }

    public QualityCode getQuality() {
        return quality;
    }
}
