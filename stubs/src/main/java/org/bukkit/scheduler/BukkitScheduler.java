/* Stand-in for Paper's BukkitScheduler: tasks due by tick, run by the server's main thread in tick(). */
package org.bukkit.scheduler;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final PriorityBlockingQueue<BukkitTask> queue = new PriorityBlockingQueue<>();
    private final AtomicLong order = new AtomicLong();
    private volatile long currentTick;
    private volatile long lastActivity = System.nanoTime();

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // The plugin is neither checked nor kept, though Paper refuses a disabled one; a period of
        // 0 makes a one-off task here, while Paper turns a timer period of 0 into 1 and repeats it
        // every tick.
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period, order.incrementAndGet());
        queue.add(scheduled);
        lastActivity = System.nanoTime();
        return scheduled;
    }

    /** Runs one tick's due tasks; called on the main thread only. */
    public void tick() {
        currentTick++;
        BukkitTask next;
        while ((next = queue.peek()) != null && next.due <= currentTick) {
            queue.poll();
            if (next.isCancelled()) {
                continue;
            }
            try {
                next.task.run();
            } catch (Throwable failure) {
                Logger.getLogger("server").log(Level.SEVERE, "Task failed", failure);
            }
            if (next.period > 0 && !next.isCancelled()) {
                next.due = currentTick + next.period;
                queue.add(next);
            } else {
                lastActivity = System.nanoTime();
            }
        }
    }

    /** How long ago a one-off task was last scheduled or run. */
    public long idleMillis() {
        return (System.nanoTime() - lastActivity) / 1_000_000;
    }
}
