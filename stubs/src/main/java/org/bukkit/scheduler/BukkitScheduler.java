// Stand-in for the Bukkit scheduler (no Minecraft server here): a main thread ticking 20 times a second runs sync
// tasks when their tick comes and hands async ones to a pool of worker threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> queue = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Thread mainThread;
    private volatile boolean running;
    private long currentTick;

    /** Starts the main thread. */
    public synchronized void start() {
        running = true;
        mainThread = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                tick();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        TimeUnit.NANOSECONDS.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Server thread");
        mainThread.start();
    }

    /** Stops ticking after the current tick and waits up to ten seconds for async workers. */
    public void shutdown() {
        running = false;
        if (mainThread != null && Thread.currentThread() != mainThread) {
            try {
                mainThread.join(10_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the action on the main thread and waits for it; on the main thread it runs at once. */
    public void callSync(Runnable action) {
        // This method is not part of the Bukkit scheduler, which offers callSyncMethod returning a
        // Future. Here the caller blocks, and once the main thread has stopped, the action runs on
        // the calling thread.
        if (isPrimaryThread() || !running) {
            action.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(null, () -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        }, 0, -1, false);
        done.join();
    }

    private void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            queue.removeIf(task -> {
                if (task.cancelled || task.dueTick <= currentTick) {
                    if (!task.cancelled) {
                        due.add(task);
                    }
                    return true;
                }
                return false;
            });
        }
        for (Task task : due) {
            if (task.period > 0) {
                synchronized (this) {
                    task.dueTick = currentTick + task.period;
                    queue.add(task);
                }
            }
            if (task.async) {
                async.execute(() -> runSafely(task));
            } else {
                runSafely(task);
            }
        }
    }

    private void runSafely(Task task) {
        if (task.cancelled) {
            return;
        }
        try {
            task.action.run();
        } catch (Throwable t) {
            String owner = task.plugin == null ? "the server" : task.plugin.getName();
            Logger.getLogger("StandInServer").log(Level.WARNING, "Task #" + task.id + " for " + owner + " generated an exception", t);
        }
    }

    /**
     * Bukkit refuses to schedule a task for a disabled plug-in with IllegalPluginAccessException.
     * This stub makes no such check and also takes a null plug-in, which callSync relies on.
     */
    private synchronized Task schedule(Plugin plugin, Runnable action, long delay, long period, boolean async) {
        Task task = new Task(ids.incrementAndGet(), plugin, action, currentTick + Math.max(1, delay), period, async);
        queue.add(task);
        return task;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : queue) {
            if (task.plugin == plugin) {
                task.cancelled = true;
            }
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, true);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    private static final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable action;
        final long period;
        final boolean async;
        long dueTick;
        volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable action, long dueTick, long period, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.action = action;
            this.dueTick = dueTick;
            this.period = period;
            this.async = async;
        }

        public void cancel() {
            cancelled = true;
        }
    }
}
