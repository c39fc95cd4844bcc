// Stand-in for the host platform: runs each registered syncable, every execution delay or, with a
// schedule, inside the schedule's times, and keeps its sync id.
package com.garvozo.ignition.gateway.gan.sync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SyncManager {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gateway-sync");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> running = new ConcurrentHashMap<>();

    /**
     * False when a syncable with the same key is registered already.
     */
    public boolean register(Syncable syncable) {
        long delay = Math.max(1, syncable.getSyncSettings().getExecutionDelayMS());
        boolean[] added = {false};
        running.computeIfAbsent(syncable.getKey(), key -> {
            added[0] = true;
            return scheduler.scheduleWithFixedDelay(() -> runOnce(syncable), delay, delay, TimeUnit.MILLISECONDS);
        });
        return added[0];
    }

    public void deregister(Syncable syncable) {
        ScheduledFuture<?> task = running.remove(syncable.getKey());
        if (task != null) {
            task.cancel(false);
        }
    }

    /**
     * One pass: skipped when disabled or outside the schedule; a successful pass moves the sync id.
     */
    public static void runOnce(Syncable syncable) {
        SyncSettings settings = syncable.getSyncSettings();
        if (!syncable.isEnabled()
            || (settings.isScheduleEnabled() && !settings.getSchedule().contains(System.currentTimeMillis()))) {
            return;
        }
        try {
            SyncResult result = syncable.sync(syncable.getLastSyncId());
            if (result.isSuccess()) {
                syncable.setLastSyncId(result.getSyncId());
            }
        } catch (Exception e) {
            // the next pass starts again from the kept id
        }
    }
}
