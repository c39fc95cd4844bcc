// Stand-in for the host platform: something that sends its data somewhere in passes, keeping the
// id it has got to.
package com.garvozo.ignition.gateway.gan.sync;

public interface Syncable {

    String getKey();

    SyncResult sync(long syncId) throws Exception;

    SyncSettings getSyncSettings();

    String getSyncType();

    long getLastSyncId();

    void setLastSyncId(long value);

    boolean isEnabled();
}
