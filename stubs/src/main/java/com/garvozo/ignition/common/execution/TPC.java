// Stand-in for the host platform: thread pool conventions (named daemon threads).
package com.garvozo.ignition.common.execution;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class TPC {

    private TPC() {
    }

    public static ThreadFactory newThreadFactory(String name, String owner) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, owner + "-" + name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
