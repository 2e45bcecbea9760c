// Part of the Paper server stand-in.
package org.bukkit.scheduler;

public class BukkitTask {

    private final Runnable task;
    private final long period;
    private long nextRun;
    private boolean cancelled;

    public BukkitTask(Runnable task, long firstRun, long period) {
        this.task = task;
        this.nextRun = firstRun;
        this.period = period;
    }

    /** Runs the task if it is due at this tick. */
    public void tick(long tick) {
        if (!cancelled && tick >= nextRun) {
            nextRun = tick + period;
            task.run();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
