/* Stand-in for a Paper server (none can be had here): its scheduler, run from the main thread's ticks. */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    final class Task implements BukkitTask {
        private final int id = nextId++;
        private final Plugin owner;
        private final Runnable work;
        private final long period;
        private long due;
        private boolean cancelled;

        Task(Plugin owner, Runnable work, long delay, long period) {
            this.owner = owner;
            this.work = work;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    /** A delay under one tick runs on the next tick; a period under one runs once. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task created = new Task(plugin, task, delay, period);
        tasks.add(created);
        return created;
    }

    /** Runs every task due at this tick, in the order they were scheduled. */
    void tick(StandInServer server) {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.due = currentTick + task.period;
            } else {
                task.cancelled = true;
            }
            try {
                task.work.run();
            } catch (RuntimeException ex) {
                server.getLogger().log(java.util.logging.Level.WARNING, "Task #" + task.id + " for "
                        + task.owner.getName() + " generated an exception", ex);
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    /** Drops every task of a plug-in, as the server does when disabling it. */
    void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }
}
