/*
 * Once a second, on the server thread, this reads the monitor's MSPT and worst tick gap and
 * decides whether a stall happened. An MSPT below zero counts as unknown, so then only the gap can
 * trigger. A cooldown lets through at most one spike per period. Each spike records TPS, MSPT,
 * gap, online players, loaded chunks summed over all worlds, and the busiest chunk reported by
 * LagDiagnostics. Spikes go into a bounded deque that drops its oldest entries first, are
 * optionally appended to spikes.log, and are handed to plugin.discord().stall.
 */
package com.privetro.lag.diagnostics;

import com.privetro.lag.LunarLag;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Catches server stalls.
 *
 * <p>Every check looks at the worst gap between ticks along with the current
 * MSPT when one is available. Either signal crossing its threshold records a
 * spike, together with the current TPS, player and chunk counts and the busiest
 * chunk at the time.
 */
public final class SpikeRecorder {

    /** One recorded spike. */
    public record Spike(long at, double tps, double mspt, double gapMillis,
            int players, int chunks, String hotspot) {

        private LocalDateTime when() {
            // The epoch-millis timestamp is shown in the server's default time zone.
            return LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault());
        }

        private String body() {
            // A negative MSPT prints as "n/a" rather than a number.
            return String.format("stall %.0fms  tps %.2f  mspt %s  %d players  %d chunks  busiest: %s",
                    gapMillis, tps,
                    mspt < 0 ? "n/a" : String.format("%.1fms", mspt),
                    players, chunks, hotspot);
        }

        /** Just the time of day. */
        public String describe() {
            return TIME.format(when()) + "  " + body();
        }

        /** Date and time — used for the history on disk. */
        public String describeWithDate() {
            return FULL.format(when()) + "  " + body();
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final LunarLag plugin;
    private final Deque<Spike> spikes = new ArrayDeque<>();

    private boolean enabled = true;
    private double msptThreshold = 100.0;
    private double gapThreshold = 400.0;
    private int keep = 25;
    private int cooldownSeconds = 10;
    private boolean logToFile = true;

    private BukkitTask task;
    /**
     * This starts at 0, so the first spike after construction always passes the cooldown check.
     */
    private long lastRecorded;
    private long totalSpikes;

    public SpikeRecorder(LunarLag plugin) {
        this.plugin = plugin;
    }

    public void load(FileConfiguration config) {
        enabled = config.getBoolean("spike-recorder.enabled", true);
        msptThreshold = config.getDouble("spike-recorder.mspt-threshold", 100.0);
        gapThreshold = config.getDouble("spike-recorder.stall-threshold-ms", 400.0);
        // Keep and cooldown are clamped to at least 1, so the history and cooldown can never be
        // zero.
        keep = Math.max(1, config.getInt("spike-recorder.keep", 25));
        cooldownSeconds = Math.max(1, config.getInt("spike-recorder.cooldown-seconds", 10));
        logToFile = config.getBoolean("spike-recorder.log-to-file", true);
        // Reloading with a smaller keep trims the existing history right away, dropping the oldest
        // spikes first.
        while (spikes.size() > keep) {
            spikes.pollFirst();
        }
    }

    public void start() {
        stop();
        // Check once a second, starting after two seconds.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::check, 40L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void check() {
        if (!enabled) {
            return;
        }
        double mspt = plugin.monitor().currentMspt();
        double gap = plugin.monitor().worstTickGapMillis();

        // Example with the defaults: mspt 120 triggers; mspt -1 with a gap of 500 triggers on the
        // gap alone; mspt 90 with a gap of 300 does not trigger.
        boolean spiked = (mspt >= 0 && mspt > msptThreshold) || gap > gapThreshold;
        if (!spiked) {
            return;
        }

        // Record at most one spike per cooldown period.
        long now = System.currentTimeMillis();
        // With a 10 s cooldown, a spike 4000 ms after the last recorded one is ignored entirely
        // and is not counted in totalSpikes.
        if (now - lastRecorded < cooldownSeconds * 1000L) {
            return;
        }
        lastRecorded = now;
        totalSpikes++;

        int chunks = 0;
        for (World world : Bukkit.getWorlds()) {
            chunks += world.getLoadedChunks().length;
        }

        String hotspot = "none recorded";
        // The first hotspot is the highest-scoring chunk. Its worst metric is chosen by weighted
        // rate, but the text shows that metric's unweighted rate rounded to whole events per
        // second. An empty list leaves "none recorded".
        List<LagDiagnostics.Hotspot> hotspots = plugin.diagnostics().hotspots();
        if (!hotspots.isEmpty()) {
            LagDiagnostics.Hotspot top = hotspots.get(0);
            LagDiagnostics.Metric metric = top.worstMetric();
            hotspot = top.chunk() + " (" + String.format("%.0f", top.rate(metric)) + " " + metric.label() + "/s)";
        }

        Spike spike = new Spike(now, plugin.monitor().currentTps(), mspt, gap,
                Bukkit.getOnlinePlayers().size(), chunks, hotspot);
        // The deque is ordered oldest first, so trimming from the front keeps the newest keep
        // spikes.
        spikes.addLast(spike);
        while (spikes.size() > keep) {
            spikes.pollFirst();
        }

        if (logToFile) {
            append(spike);
        }

        // The spike reaches plugin.discord() whether or not file logging is on or the write
        // failed.
        plugin.discord().stall(spike);
    }

    private void append(Spike spike) {
        try {
            Path folder = plugin.getDataFolder().toPath();
            Files.createDirectories(folder);
            Path file = folder.resolve("spikes.log");
            // CREATE with APPEND opens an existing log or makes a new one, and each spike adds one
            // dated line.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                writer.write(spike.describeWithDate() + System.lineSeparator());
            }
        } catch (IOException ex) {
            // A write failure is only logged, and the spike stays in memory.
            plugin.getLogger().warning("Could not write spikes.log: " + ex.getMessage());
        }
    }

    /** Recent spikes, newest first. */
    public List<Spike> recent() {
        // The copy is reversed to put the newest first, so callers never see or change the live
        // deque.
        List<Spike> out = new ArrayList<>(spikes);
        Collections.reverse(out);
        return out;
    }

    public long totalSpikes() {
        return totalSpikes;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
