/* Stand-in for Paper's BukkitTask: one scheduled run, or a repeating one, on the main thread. */
package org.bukkit.scheduler;

public final class BukkitTask implements Comparable<BukkitTask> {

    final Runnable task;
    final long period;
    final long order;
    long due;
    private volatile boolean cancelled;

    BukkitTask(Runnable task, long due, long period, long order) {
        this.task = task;
        this.due = due;
        this.period = period;
        this.order = order;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public int compareTo(BukkitTask other) {
        return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
    }
}
