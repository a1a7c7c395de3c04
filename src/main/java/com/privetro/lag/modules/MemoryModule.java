/*
 * Samples heap use on every pass and alerts admins while it is at or above the warn percentage. At
 * or above the GC percentage it calls System.gc(), no more often than the configured minimum
 * interval, and logs used memory before and after. describe reports the last sampled percentage
 * and how many collections were requested.
 */
package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.PerformanceMonitor;

import java.util.List;

/**
 * Warns admins when heap use passes a configured percentage, and requests a garbage collection
 * above a second threshold, at most once per configured interval.
 */
public final class MemoryModule extends LagModule {

    private int interval = 200;

    private int gcAbovePercent = 90;
    private int minIntervalSeconds = 300;

    private int warnAbovePercent = 85;

    private long lastGcMillis;
    private long gcRequests;
    private double lastPercent;

    public MemoryModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "memory";
    }

    @Override
    public String description() {
        return "Warns on heap pressure and requests a collection before the JVM is forced into one.";
    }

    @Override
    protected int intervalTicks() {
        return interval;
    }

    @Override
    protected void onLoad() {
        // Clamps: interval at least 40 ticks, both percentages into 1..100, and the GC spacing at
        // least 30 seconds.
        interval = Math.max(40, cfg().getInt("check-interval-ticks", 200));
        gcAbovePercent = Math.max(1, Math.min(100, cfg().getInt("gc-above-percent", 90)));
        minIntervalSeconds = Math.max(30, cfg().getInt("min-interval-seconds", 300));
        warnAbovePercent = Math.max(1, Math.min(100, cfg().getInt("warn-above-percent", 85)));
    }

    @Override
    protected void run() {
        double percent = PerformanceMonitor.memoryUsedPercent();
        lastPercent = percent;

        // The warning is sent on every pass at or above the threshold, whether or not a collection
        // follows.
        if (percent >= warnAbovePercent) {
            plugin.alerts().notifyAdmins("memory", "&eHeap at &f" + String.format("%.0f%%", percent)
                    + "&e (" + PerformanceMonitor.usedMemoryMb() + "MB of "
                    + PerformanceMonitor.maxMemoryMb() + "MB). GC pauses will look like lag.");
        }

        if (percent < gcAbovePercent) {
            return;
        }

        // lastGcMillis starts at 0, so the first pass over the GC threshold always passes this
        // check; 300 seconds becomes 300000 ms, computed in long arithmetic through 1000L.
        long now = System.currentTimeMillis();
        if (now - lastGcMillis < minIntervalSeconds * 1000L) {
            return;
        }
        // The timestamp is set before the request, so the spacing counts from each attempt however
        // much the collection frees.
        lastGcMillis = now;
        gcRequests++;
        countAction();

        long before = PerformanceMonitor.usedMemoryMb();
        // System.gc() is only a request; the JVM may not collect, so the before and after figures
        // can match.
        System.gc();
        long after = PerformanceMonitor.usedMemoryMb();

        plugin.getLogger().info("Requested GC at " + String.format("%.0f%%", percent)
                + " heap use: " + before + "MB -> " + after + "MB.");
    }

    @Override
    public void describe(List<String> lines) {
        lines.add("&7  heap: &f" + PerformanceMonitor.usedMemoryMb() + "&7/&f"
                + PerformanceMonitor.maxMemoryMb() + "MB &7("
                + String.format("%.0f%%", lastPercent) + "), collections requested: &f" + gcRequests);
    }
}
