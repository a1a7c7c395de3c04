package com.privetro.lag.core;

import com.privetro.lag.LunarLag;
import com.privetro.lag.util.PaperCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Live server performance: TPS, MSPT, and health state.
 * <p>
 * Once a second a TPS and an MSPT sample are taken. TPS comes from the server
 * where it reports one, otherwise from a count of the ticks seen in the last
 * second. MSPT is negative when the server does not report it.
 * <p>
 * Health is the worse of the states derived from the rolling averages of both:
 * HEALTHY, GOOD, STRAINED or CRITICAL. It worsens at once, but recovers only one
 * step at a time after being healthier for the configured recovery period.
 * {@link #worstTickGapMillis()} - the longest single gap between ticks - is kept
 * separate from the averages.
 */
public final class PerformanceMonitor {

    private final LunarLag plugin;
    private final List<Consumer<HealthState>> listeners = new ArrayList<>();

    /** Rolling one-second samples, newest last: {@code double[]{tps, msptOrNegative}}. */
    private final Deque<double[]> samples = new ArrayDeque<>();

    /**
     * Field defaults match the config defaults in load.
     */
    private double targetTps = 20.0;
    private double targetMspt = 40.0;
    private double goodTps = 19.5;
    private double strainedTps = 18.5;
    private double criticalTps = 16.0;
    private double goodMspt = 30.0;
    private double strainedMspt = 40.0;
    private double criticalMspt = 50.0;
    private int sampleSeconds = 10;
    private int recoverySeconds = 20;
    private boolean logStateChanges = true;

    private BukkitTask tickTask;
    private BukkitTask secondTask;

    private int ticksThisSecond;
    private long windowStartNanos;
    private long lastTickNanos;
    private long worstGapNanos;
    private long worstGapNanosThisWindow;

    /**
     * Starts HEALTHY, and averages read healthy until samples arrive.
     */
    private HealthState state = HealthState.HEALTHY;
    private long stateSinceMillis = System.currentTimeMillis();
    /**
     * Consecutive seconds observed better than state. Any equal or worse second resets it.
     */
    private int secondsHealthierThanState;

    private double lastTps = 20.0;
    private double lastMspt = -1.0;

    public PerformanceMonitor(LunarLag plugin) {
        this.plugin = plugin;
    }

    public void load(FileConfiguration config) {
        targetTps = config.getDouble("targets.tps", 20.0);
        targetMspt = config.getDouble("targets.mspt", 40.0);

        goodTps = config.getDouble("health.good-tps", 19.5);
        strainedTps = config.getDouble("health.strained-tps", 18.5);
        criticalTps = config.getDouble("health.critical-tps", 16.0);
        goodMspt = config.getDouble("health.good-mspt", 30.0);
        strainedMspt = config.getDouble("health.strained-mspt", 40.0);
        criticalMspt = config.getDouble("health.critical-mspt", 50.0);
        // At least one sample. A recovery period of 0 steps down on the first healthier second.
        sampleSeconds = Math.max(1, config.getInt("health.sample-seconds", 10));
        recoverySeconds = Math.max(0, config.getInt("health.recovery-seconds", 20));
        logStateChanges = config.getBoolean("health.log-state-changes", true);

        while (samples.size() > sampleSeconds) samples.pollFirst();
    }

    public void start() {
        // Stopping first keeps a restart from leaving two timers running.
        stop();
        // Reset so the first gap does not include the time since an earlier stop.
        lastTickNanos = System.nanoTime();
        windowStartNanos = lastTickNanos;
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::onTick, 1L, 1L);
        // Every 20 ticks, which is one second only at full speed. Under lag, more real time passes
        // between samples.
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::onSecond, 20L, 20L);
    }

    public void stop() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        if (secondTask != null) {
            secondTask.cancel();
            secondTask = null;
        }
    }

    public void addListener(Consumer<HealthState> listener) {
        listeners.add(listener);
    }

    private void onTick() {
        long now = System.nanoTime();
        long gap = now - lastTickNanos;
        lastTickNanos = now;
        ticksThisSecond++;

        // Track the longest gap - the thing a rolling TPS average would hide.
        if (gap > worstGapNanosThisWindow) worstGapNanosThisWindow = gap;
    }

    private void onSecond() {
        // readTps must run before ticksThisSecond is cleared, since it may fall back on that
        // count.
        double tps = readTps();
        double mspt = PaperCompat.averageTickTime();

        lastTps = tps;
        lastMspt = mspt;
        // Publishes the finished window's worst gap and starts a new one.
        worstGapNanos = worstGapNanosThisWindow;
        worstGapNanosThisWindow = 0L;
        ticksThisSecond = 0;
        windowStartNanos = System.nanoTime();

        // A negative MSPT is stored as is and marks a second with no server figure.
        samples.addLast(new double[] { tps, mspt });
        while (samples.size() > sampleSeconds) samples.pollFirst();

        evaluate();
    }

    /**
     * Where the TPS figure comes from.
     * <p>
     * The server's own figure is used whenever it is reported and positive.
     * Otherwise the ticks counted by {@link #onTick} since the last sample,
     * per second of real time, stand in. Either way the result is capped at 20.
     */
    private double readTps() {
        double[] reported = PaperCompat.tps();
        // Only the first element is used. A missing, empty or non-positive report falls back to
        // the tick count.
        if (reported != null && reported.length > 0 && reported[0] > 0) {
            return Math.min(20.0, reported[0]);
        }
        return Math.min(20.0, ticksThisSecond / ((System.nanoTime() - windowStartNanos) / 1e9));
    }

    private void evaluate() {
        HealthState observed = HealthState.worst(stateForTps(averageTps()), stateForMspt(averageMspt()));

        if (observed.worseThan(state)) {
            // Worsening may jump several steps, for example HEALTHY straight to CRITICAL.
            transition(observed);
            secondsHealthierThanState = 0;
            return;
        }

        if (observed == state) {
            secondsHealthierThanState = 0;
            return;
        }

        // Recovering: demand the lower state be held before easing off, so a
        // single quiet second mid-spike cannot flap the whole plugin.
        secondsHealthierThanState++;
        if (secondsHealthierThanState >= recoverySeconds) {
            // state cannot be HEALTHY here, so the index is at least 0. Recovery goes down one
            // step per period. With 20 seconds, CRITICAL needs at least 60 healthier seconds to
            // reach HEALTHY.
            HealthState next = HealthState.values()[state.ordinal() - 1];
            transition(HealthState.worst(next, observed));
            secondsHealthierThanState = 0;
        }
    }

    private void transition(HealthState next) {
        // Listeners and logging fire only on an actual change.
        if (next == state) return;

        HealthState previous = state;
        state = next;
        stateSinceMillis = System.currentTimeMillis();

        if (logStateChanges && next.worseThan(previous)) {
            plugin.getLogger().warning(String.format(
                    "Server health %s -> %s (TPS %.2f, MSPT %s). Throttles tightening.",
                    previous, next, averageTps(), formatMspt(averageMspt())));
        } else if (logStateChanges) {
            plugin.getLogger().info(String.format(
                    "Server health %s -> %s (TPS %.2f, MSPT %s). Throttles relaxing.",
                    previous, next, averageTps(), formatMspt(averageMspt())));
        }

        // Listeners run on the main thread in the order they were added. A throwing listener is
        // logged and the rest still run.
        for (Consumer<HealthState> listener : listeners) {
            try {
                listener.accept(next);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Health listener failed: " + ex.getMessage());
            }
        }
    }

    private HealthState stateForTps(double tps) {
        // Bounds are inclusive and assume descending thresholds. With defaults, 19.5 is HEALTHY,
        // 18.5 is GOOD, 16.0 is STRAINED and 15.9 is CRITICAL.
        if (tps >= goodTps) return HealthState.HEALTHY;
        if (tps >= strainedTps) return HealthState.GOOD;
        if (tps >= criticalTps) return HealthState.STRAINED;
        return HealthState.CRITICAL;
    }

    private HealthState stateForMspt(double mspt) {
        if (mspt < 0) return HealthState.HEALTHY;      // no MSPT information
        // With defaults, 30 is HEALTHY, 40 is GOOD, 50 is STRAINED and 50.1 is CRITICAL.
        if (mspt <= goodMspt) return HealthState.HEALTHY;
        if (mspt <= strainedMspt) return HealthState.GOOD;
        if (mspt <= criticalMspt) return HealthState.STRAINED;
        return HealthState.CRITICAL;
    }

    /* ---------------- Accessors ---------------- */

    public HealthState state() {
        return state;
    }

    public long stateHeldSeconds() {
        // Wall-clock time, truncated to whole seconds.
        return (System.currentTimeMillis() - stateSinceMillis) / 1000L;
    }

    /** Latest one-second TPS sample. */
    public double currentTps() {
        return lastTps;
    }

    public double currentMspt() {
        return lastMspt;
    }

    /** Rolling average over {@link #sampleSeconds} seconds. */
    public double averageTps() {
        if (samples.isEmpty()) return 20.0;
        double sum = 0;
        for (double[] s : samples) sum += s[0];
        return sum / samples.size();
    }

    /** Rolling average MSPT, or -1 when the server does not report it. */
    public double averageMspt() {
        if (samples.isEmpty()) return -1.0;
        double sum = 0;
        int counted = 0;
        for (double[] s : samples) {
            // Seconds without a server figure are skipped, so the average covers only the
            // reporting seconds.
            if (s[1] >= 0) {
                sum += s[1];
                counted++;
            }
        }
        return counted == 0 ? -1.0 : sum / counted;
    }

    public double worstMspt() {
        double worst = -1.0;
        // Gives -1 when there are no samples or none reported MSPT.
        for (double[] s : samples) if (s[1] > worst) worst = s[1];
        return worst;
    }

    public double lowestTps() {
        // Gives 20 when there are no samples.
        double lowest = 20.0;
        for (double[] s : samples) if (s[0] < lowest) lowest = s[0];
        return lowest;
    }

    /**
     * The longest gap between two consecutive ticks in the last one-second
     * window, in ms.
     */
    public double worstTickGapMillis() {
        // Reflects the last completed window only, and is 0 before the first one closes.
        return worstGapNanos / 1_000_000.0;
    }

    public double targetTps() {
        return targetTps;
    }

    public double targetMspt() {
        return targetMspt;
    }

    public int sampleSeconds() {
        return sampleSeconds;
    }

    /* ---------------- Displays ---------------- */

    public static String formatMspt(double mspt) {
        return mspt < 0 ? "n/a" : String.format("%.1fms", mspt);
    }

    public static long usedMemoryMb() {
        Runtime runtime = Runtime.getRuntime();
        // Integer megabytes, so fractions are dropped.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
    }

    public static long maxMemoryMb() {
        return Runtime.getRuntime().maxMemory() / (1024L * 1024L);
    }

    public static double memoryUsedPercent() {
        long max = maxMemoryMb();
        // A non-positive maximum gives 0 instead of dividing by it.
        return max <= 0 ? 0 : (usedMemoryMb() * 100.0) / max;
    }
}
