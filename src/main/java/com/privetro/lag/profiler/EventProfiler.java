/*
 * Times event handlers per plugin and event over a fixed window. start clears earlier results,
 * wraps each unwrapped listener in every handler list, and schedules stop after the window. stop
 * records the elapsed wall time and puts the original listeners back. While running, record adds
 * each reported duration to a concurrent map of atomic counters keyed by plugin and event.
 * entries, byPlugin and totalNanos read that map after the window to build sorted rows for
 * reports.
 */
package com.privetro.lag.profiler;

import com.privetro.lag.LunarLag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Measures how much time each plugin's event handlers consume.
 *
 * <p>Every registered listener is swapped for a {@link ProfiledListener}
 * that records its timings. The profiler runs for a given number of seconds,
 * then stops itself and restores the original listeners.</p>
 */
public final class EventProfiler {

    private final LunarLag plugin;

    /** Key {@code pluginName|eventName}. */
    private final Map<String, Accumulator> stats = new ConcurrentHashMap<>();
    /**
     * Volatile so that record, which reads it on every timed call, sees start and stop promptly
     * from any thread.
     */
    private volatile boolean running;
    private long startedNanos;
    /**
     * Stays zero from start until stop stores the window length; hasResults depends on that.
     */
    private long wallNanos;
    private int wrappedListeners;
    /**
     * Pending end-of-window task; stop clears it so a later start schedules a fresh one.
     */
    private BukkitTask stopTask;

    public EventProfiler(LunarLag plugin) {
        this.plugin = plugin;
    }

    public boolean isRunning() {
        return running;
    }

    /** True once a finished window is available to report on. */
    public boolean hasResults() {
        return !running && wallNanos > 0;
    }

    public int wrappedListeners() {
        return wrappedListeners;
    }

    public long wallNanos() {
        return wallNanos;
    }

    public double wallSeconds() {
        return wallNanos / 1_000_000_000D;
    }

    /**
     * Wraps all listeners and schedules the window to end after
     * {@code windowSeconds}. {@code onComplete} runs once the profiler has
     * stopped and restored the listeners.
     */
    public boolean start(int windowSeconds, Runnable onComplete) {
        // A second start during a window is refused, so listeners are not wrapped twice and the
        // current stats are kept.
        if (running) {
            return false;
        }
        stats.clear();
        wallNanos = 0;
        startedNanos = System.nanoTime();
        wrappedListeners = wrapAll();
        // Set only after wrapping finishes, so record ignores anything timed while the handler
        // lists are being rewritten.
        running = true;

        stopTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // When stop is called early, this task is cancelled, so onComplete runs only if the
            // window ends on its own.
            stop();
            if (onComplete != null) {
                onComplete.run();
            }
        }, Math.max(1, windowSeconds) * 20L);
        return true;
    }

    /** Stops early or at the end of the window. Restores all listeners. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        wallNanos = System.nanoTime() - startedNanos;
        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }
        unwrapAll();
    }

    void record(String pluginName, String eventName, long nanos) {
        if (!running) {
            return;
        }
        // The key joins plugin and event with '|', for example Foo|PlayerMoveEvent.
        // computeIfAbsent on the concurrent map keeps one accumulator per key, even when two first
        // calls race.
        Accumulator acc = stats.computeIfAbsent(pluginName + '|' + eventName, key -> new Accumulator());
        acc.calls.incrementAndGet();
        acc.total.addAndGet(nanos);
        acc.max.accumulateAndGet(nanos, Math::max);
    }

    private int wrapAll() {
        int count = 0;
        for (HandlerList list : HandlerList.getHandlerLists()) {
            // The array is fetched once per list, so unregistering and registering inside the loop
            // does not change what this loop visits.
            for (RegisteredListener listener : list.getRegisteredListeners()) {
                // Already wrapped listeners are skipped and not counted, so wrappedListeners
                // reports only new wraps.
                if (listener instanceof ProfiledListener) {
                    continue;
                }
                try {
                    list.unregister(listener);
                    list.register(new ProfiledListener(listener, this));
                    count++;
                } catch (RuntimeException e) {
                    // Re-register if we failed partway so we never drop a listener
                    list.register(listener);
                }
            }
        }
        return count;
    }

    private void unwrapAll() {
        for (HandlerList list : HandlerList.getHandlerLists()) {
            for (RegisteredListener listener : list.getRegisteredListeners()) {
                // Each wrapper is replaced by the listener it holds; plain listeners are left as
                // they are.
                if (listener instanceof ProfiledListener profiled) {
                    list.unregister(profiled);
                    list.register(profiled.delegate());
                }
            }
        }
    }

    /** Everything measured, heaviest first. */
    public List<Entry> entries() {
        List<Entry> out = new ArrayList<>(stats.size());
        for (Map.Entry<String, Accumulator> e : stats.entrySet()) {
            // The key is split at the first '|': Foo|PlayerMoveEvent gives plugin Foo and event
            // PlayerMoveEvent. A key without '|' keeps the whole key as the plugin and '?' as the
            // event.
            int sep = e.getKey().indexOf('|');
            out.add(new Entry(
                    sep < 0 ? e.getKey() : e.getKey().substring(0, sep),
                    sep < 0 ? "?" : e.getKey().substring(sep + 1),
                    e.getValue().calls.get(),
                    e.getValue().total.get(),
                    e.getValue().max.get()
            ));
        }
        out.sort(Comparator.comparingLong(Entry::totalNanos).reversed());
        return out;
    }

    /** Plugin totals, heaviest first. */
    public List<Entry> byPlugin() {
        Map<String, long[]> totals = new HashMap<>();
        for (Entry e : entries()) {
            // The slots hold call count, summed nanos, and the largest single call across the
            // plugin's events; these rows use '*' as the event.
            long[] t = totals.computeIfAbsent(e.plugin(), k -> new long[3]);
            t[0] += e.calls();
            t[1] += e.totalNanos();
            t[2] = Math.max(t[2], e.maxNanos());
        }
        List<Entry> out = new ArrayList<>(totals.size());
        for (Map.Entry<String, long[]> e : totals.entrySet()) {
            out.add(new Entry(e.getKey(), "*", e.getValue()[0], e.getValue()[1], e.getValue()[2]));
        }
        out.sort(Comparator.comparingLong(Entry::totalNanos).reversed());
        return out;
    }

    public long totalNanos() {
        long sum = 0;
        for (Accumulator a : stats.values()) {
            sum += a.total.get();
        }
        return sum;
    }

    /** One row of results. */
    public record Entry(String plugin, String event, long calls, long totalNanos, long maxNanos) {

        public double totalMillis() {
            return totalNanos / 1_000_000D;
        }

        public double averageMicros() {
            // Zero calls gives 0 instead of dividing by zero. For example, 3,000,000 ns over 100
            // calls is 3000 µs / 100 = 30 µs.
            return calls == 0 ? 0.0 : (totalNanos / 1_000D) / calls;
        }

        public double maxMillis() {
            return maxNanos / 1_000_000D;
        }

        /** Share of the whole window this accounts for (0-100). */
        public double percentOfWall(long wallNanos) {
            // 1.5e9 ns of handler time in a 30e9 ns window gives 5.0; a window of zero or less
            // gives 0.
            return wallNanos <= 0 ? 0.0 : (totalNanos * 100D) / wallNanos;
        }
    }

    private static final class Accumulator {
        private final AtomicLong calls = new AtomicLong();
        private final AtomicLong total = new AtomicLong();
        private final AtomicLong max = new AtomicLong();
    }
}
