/* Stand-in for the Paper server API (see README.md): runs delayed tasks on another thread, 50 ms a tick. */
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks) {
        executor.schedule(task, delayTicks * 50, TimeUnit.MILLISECONDS);
    }

    /** Drops the tasks still waiting. */
    public void shutdown() {
        executor.shutdownNow();
    }
}
