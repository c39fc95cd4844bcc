// Stand-in for the host platform: the gateway's shared scheduler.
package com.garvozo.ignition.gateway.execution;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ExecutionManager {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "gateway-execution");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the task once, after the delay in milliseconds.
     */
    public ScheduledFuture<?> executeOnce(Runnable task, long delayMs) {
        return scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long delayMs) {
        return scheduler.scheduleWithFixedDelay(task, delayMs, delayMs, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        scheduler.shutdownNow();
    }
}
