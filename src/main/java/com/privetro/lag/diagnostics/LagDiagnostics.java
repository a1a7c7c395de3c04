package com.privetro.lag.diagnostics;

import com.privetro.lag.LunarLag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * The lag heatmap.
 *
 * <p>Counts notable activity per chunk — redstone updates, piston moves, hopper
 * transfers, spawner spawns, entity spawns, chunk loads and explosions — and
 * turns it into a per-second rate using an exponential moving average.
 */
public final class LagDiagnostics implements Listener {

    /** What kind of activity a counter measures. */
    public enum Metric {
        REDSTONE("redstone updates"),
        PISTON("piston moves"),
        HOPPER("hopper transfers"),
        SPAWNER("spawner spawns"),
        SPAWN("entity spawns"),
        CHUNK_LOAD("chunk loads"),
        EXPLOSION("explosions");

        private final String label;

        Metric(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * Sizes every per-chunk and global array. A new Metric also needs a case in weight, because
     * that switch has no default and must cover every constant.
     */
    private static final int METRICS = Metric.values().length;
    /** A chunk decaying below this total rate is dropped to keep memory bounded. */
    private static final double PRUNE_BELOW = 0.05;

    private final LunarLag plugin;

    /** Events recorded during the current second, per chunk. */
    private final Map<ChunkKey, long[]> thisSecond = new HashMap<>();
    /** Smoothed per-second rates, per chunk. */
    private final Map<ChunkKey, double[]> smoothed = new HashMap<>();
    /** Server-wide counts for the current second. */
    private final long[] globalThisSecond = new long[METRICS];
    /** Smoothed server-wide per-second rates. */
    private final double[] globalSmoothed = new double[METRICS];

    private boolean enabled = true;
    private int topChunks = 10;
    private int windowSeconds = 60;
    private BukkitTask task;

    public LagDiagnostics(LunarLag plugin) {
        this.plugin = plugin;
    }

    public void load(FileConfiguration config) {
        enabled = config.getBoolean("diagnostics.enabled", true);
        // Clamped so at least one chunk is listed and the window is never below five seconds,
        // which keeps the decay factor at 0.8 or above.
        topChunks = Math.max(1, config.getInt("diagnostics.track-top-chunks", 10));
        windowSeconds = Math.max(5, config.getInt("diagnostics.window-seconds", 60));
    }

    public void start() {
        // Cancels any running timer first, so repeated starts never leave two rolls running each
        // second.
        stop();
        // One roll per second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::rollSecond, 20L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Only per-chunk state is cleared; global counts and smoothed rates carry over a stop and
        // start.
        thisSecond.clear();
        smoothed.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Note an event in a chunk. Cheap enough to call from hot paths: one map
     * lookup and a counter increment.
     *
     * @return the event count in this chunk for the current second, or 0 when
     *         diagnostics are disabled
     */
    public long record(ChunkKey key, Metric metric) {
        // The global count is taken before the enabled check, so globalRate keeps moving while
        // per-chunk tracking is off.
        globalThisSecond[metric.ordinal()]++;
        if (!enabled) {
            return 0L;
        }
        // These are plain HashMaps shared with rollSecond, which runs on the main server thread,
        // so record belongs on that thread too.
        long[] counts = thisSecond.computeIfAbsent(key, k -> new long[METRICS]);
        return ++counts[metric.ordinal()];
    }

    /** How many events of this kind a chunk has seen in the current second. */
    public long countThisSecond(ChunkKey key, Metric metric) {
        long[] counts = thisSecond.get(key);
        return counts == null ? 0L : counts[metric.ordinal()];
    }

    /** The smoothed per-second rate for one metric in a chunk. */
    public double smoothedRate(ChunkKey key, Metric metric) {
        double[] rates = smoothed.get(key);
        return rates == null ? 0.0 : rates[metric.ordinal()];
    }

    /** The smoothed server-wide per-second rate for one metric. */
    public double globalRate(Metric metric) {
        return globalSmoothed[metric.ordinal()];
    }

    // ── Recording listeners ──────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        record(ChunkKey.of(event.getChunk()), Metric.CHUNK_LOAD);
    }

    /**
     * Cancelled explosions are not counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        record(ChunkKey.of(event.getLocation()), Metric.EXPLOSION);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        record(ChunkKey.of(event.getBlock().getLocation()), Metric.EXPLOSION);
    }

    // ── Rolling the window ───────────────────────────────────────────────────

    private void rollSecond() {
        // Decay factor for an exponential moving average over the window.
        double decay = 1.0 - (1.0 / windowSeconds);

        // With a 60 second window, decay is about 0.983 and each new second weighs 1/60. A steady
        // 120 events per second settles near 120.
        for (int m = 0; m < METRICS; m++) {
            globalSmoothed[m] = globalSmoothed[m] * decay + globalThisSecond[m] * (1.0 - decay);
            globalThisSecond[m] = 0L;
        }

        // While disabled only global rates change; per-chunk rates keep their last values until
        // stop clears them.
        if (!enabled) {
            thisSecond.clear();
            return;
        }

        // Decay every known chunk, then fold this second's counts in.
        for (double[] rates : smoothed.values()) {
            for (int m = 0; m < METRICS; m++) {
                rates[m] *= decay;
            }
        }
        for (Map.Entry<ChunkKey, long[]> entry : thisSecond.entrySet()) {
            // A chunk first seen this second starts from zero, so 30 events give a rate of 0.5
            // with a 60 second window.
            double[] rates = smoothed.computeIfAbsent(entry.getKey(), k -> new double[METRICS]);
            long[] counts = entry.getValue();
            for (int m = 0; m < METRICS; m++) {
                rates[m] += counts[m] * (1.0 - decay);
            }
        }
        thisSecond.clear();

        // Drop chunks that have gone cold so the map cannot grow without bound.
        Iterator<Map.Entry<ChunkKey, double[]>> it = smoothed.entrySet().iterator();
        while (it.hasNext()) {
            double[] rates = it.next().getValue();
            double total = 0;
            for (double r : rates) {
                total += r;
            }
            // The total is of raw rates, not weighted scores. With a 60 second window, one event
            // gives about 0.017 and is dropped in the same roll; it takes more than three events
            // in one second to stay.
            if (total < PRUNE_BELOW) {
                it.remove();
            }
        }
    }

    // ── Hotspots ─────────────────────────────────────────────────────────────

    /** A ranked chunk. */
    public record Hotspot(ChunkKey chunk, double score, double[] rates) {

        public double rate(Metric metric) {
            return rates[metric.ordinal()];
        }

        /** The metric contributing most to this chunk's score. */
        public Metric worstMetric() {
            // Starting below zero lets an all-zero chunk report REDSTONE. Because the comparison
            // is strict, ties keep the earlier metric.
            Metric worst = Metric.REDSTONE;
            double worstScore = -1;
            for (Metric m : Metric.values()) {
                double weighted = rates[m.ordinal()] * weight(m);
                if (weighted > worstScore) {
                    worstScore = weighted;
                    worst = m;
                }
            }
            return worst;
        }
    }

    /**
     * How heavy one event of this kind is. Explosions weigh the most, then
     * chunk loads, and spawns and pistons are weightier than a redstone update.
     */
    private static double weight(Metric metric) {
        // Scores sum rate times weight. For example, 2 redstone updates/s plus 0.1 explosions/s
        // score 2 + 6 = 8.
        return switch (metric) {
            case REDSTONE -> 1.0;
            case PISTON -> 2.5;
            case HOPPER -> 1.5;
            case SPAWNER -> 5.0;
            case SPAWN -> 4.0;
            case CHUNK_LOAD -> 40.0;
            case EXPLOSION -> 60.0;
        };
    }

    /**
     * The busiest chunks, hottest first, up to {@code track-top-chunks} of them.
     *
     * <p>Chunks with a zero score are left out, so the list may be empty.
     */
    public List<Hotspot> hotspots() {
        List<Hotspot> out = new ArrayList<>(smoothed.size());
        for (Map.Entry<ChunkKey, double[]> entry : smoothed.entrySet()) {
            double[] rates = entry.getValue();
            double score = 0;
            for (Metric m : Metric.values()) {
                score += rates[m.ordinal()] * weight(m);
            }
            // Rates never go negative, so only chunks whose rates are all zero are left out.
            if (score > 0) {
                // Rates are cloned so the snapshot does not change when later rolls decay the live
                // array.
                out.add(new Hotspot(entry.getKey(), score, rates.clone()));
            }
        }
        out.sort(Comparator.comparingDouble(Hotspot::score).reversed());
        // The sublist is a view of a list built here, so no other caller shares it.
        return out.size() > topChunks ? out.subList(0, topChunks) : out;
    }

    /** Number of chunks currently being tracked. */
    public int trackedChunks() {
        return smoothed.size();
    }
}
