/*
 * Assembles a plain-text diagnostic report as a list of lines and saves it under the plugin's data
 * folder. build reads live server data through Bukkit, along with the plugin's monitor, advisor,
 * JVM audit, diagnostics, profiler, spike recorder and module registry. It writes one titled
 * section for each, in a fixed order. The advisor census is taken once and shared by the Worlds
 * totals and the Findings. write only adds a timestamped file name and UTF-8 encoding around
 * build's output.
 */
package com.privetro.lag.report;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.PerformanceMonitor;
import com.privetro.lag.diagnostics.Advisor;
import com.privetro.lag.diagnostics.JvmAudit;
import com.privetro.lag.diagnostics.LagDiagnostics;
import com.privetro.lag.diagnostics.SpikeRecorder;
import com.privetro.lag.profiler.EventProfiler;
import com.privetro.lag.util.Text;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Writes everything LunarLag knows to disk in one file.
 */
public final class ReportWriter {

    /**
     * The stamp has one-second resolution, so two reports in the same second get the same path,
     * and Files.write replaces the earlier file.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final DateTimeFormatter READABLE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final LunarLag plugin;

    public ReportWriter(LunarLag plugin) {
        this.plugin = plugin;
    }

    /** Builds the report and writes it to the {@code reports} folder in the plugin's data folder. */
    public Path write() throws IOException {
        Path dir = plugin.getDataFolder().toPath().resolve("reports");
        // Creates reports and any missing parent folders, and does not fail if they already exist.
        Files.createDirectories(dir);
        Path file = dir.resolve("report-" + FILE_STAMP.format(LocalDateTime.now()) + ".txt");
        Files.write(file, build(), StandardCharsets.UTF_8);
        return file;
    }

    /** The report as lines. */
    public List<String> build() {
        List<String> out = new ArrayList<>();
        PerformanceMonitor monitor = plugin.monitor();
        // Taken once here so the Worlds totals and the Findings use the same counts.
        Advisor.Census census = plugin.advisor().census();

        title(out, "LunarLag report");
        out.add("Generated:    " + READABLE.format(LocalDateTime.now()));
        out.add("Server:       " + Bukkit.getName() + " " + Bukkit.getVersion());
        out.add("Bukkit API:   " + Bukkit.getBukkitVersion());
        out.add("Players:      " + Bukkit.getOnlinePlayers().size() + " / " + Bukkit.getMaxPlayers());
        out.add("Uptime state: " + monitor.state() + " for " + monitor.stateHeldSeconds() + "s");
        out.add("");

        title(out, "Performance");
        out.add(String.format("TPS (%ds avg):  %.2f   target %.1f   lowest %.2f",
                monitor.sampleSeconds(), monitor.averageTps(), monitor.targetTps(), monitor.lowestTps()));
        out.add(String.format("MSPT (%ds avg): %s   budget %.0fms   worst %s",
                monitor.sampleSeconds(), PerformanceMonitor.formatMspt(monitor.averageMspt()),
                monitor.targetMspt(), PerformanceMonitor.formatMspt(monitor.worstMspt())));
        out.add(String.format("Longest stall:  %.0fms", monitor.worstTickGapMillis()));
        out.add(String.format("Heap:           %dMB / %dMB (%.0f%%)",
                PerformanceMonitor.usedMemoryMb(), PerformanceMonitor.maxMemoryMb(), PerformanceMonitor.memoryUsedPercent()));
        out.add("");

        title(out, "JVM");
        for (JvmAudit.Note note : plugin.jvmAudit().audit()) {
            out.add("[" + note.severity() + "] " + note.text());
        }
        out.add("");

        title(out, "Worlds");
        for (World world : Bukkit.getWorlds()) {
            // Per-world figures are read live from Bukkit here, while the Totals line below comes
            // from the advisor census instead.
            out.add(String.format("%-24s chunks %-7d entities %-7d players %d",
                    world.getName(), world.getLoadedChunks().length,
                    world.getEntities().size(), world.getPlayers().size()));
        }
        out.add(String.format("Totals: %d chunks, %d entities (%d mobs, %d items)",
                census.chunks(), census.entities(), census.living(), census.items()));
        out.add("");

        title(out, "Findings");
        for (Advisor.Finding finding : plugin.advisor().findings(census)) {
            // Reports are plain text, so formatting codes are stripped
            out.add("[" + finding.severity() + "] " + Text.strip(finding.text()));
        }
        out.add("");

        title(out, "Busiest chunks");
        List<LagDiagnostics.Hotspot> hotspots = plugin.diagnostics().hotspots();
        // An empty hotspot list gets a placeholder line, so the section is never blank.
        if (hotspots.isEmpty()) {
            out.add("None recorded.");
        } else {
            for (LagDiagnostics.Hotspot hotspot : hotspots) {
                StringBuilder line = new StringBuilder(String.format("%-28s score %-8.0f", hotspot.chunk(), hotspot.score()));
                for (LagDiagnostics.Metric metric : LagDiagnostics.Metric.values()) {
                    double value = hotspot.rate(metric);
                    // Rates under 0.5 per second are left out to keep each line short; a chunk
                    // with none above that still shows its name and score.
                    if (value >= 0.5) {
                        line.append(String.format("  %s %.1f/s", metric.label(), value));
                    }
                }
                out.add(line.toString());
            }
        }
        out.add("");

        title(out, "Event profiler");
        EventProfiler profiler = plugin.profiler();
        // No numbers are printed while a window is open, because stats are still being collected
        // and hasResults returns false.
        if (profiler.isRunning()) {
            out.add("A profile is currently running; run the report again once it finishes.");
        } else if (profiler.hasResults()) {
            out.add(String.format("Window: %.1fs across %d wrapped listeners",
                    profiler.wallSeconds(), profiler.wrappedListeners()));
            out.add("");
            out.add(String.format("%-26s %10s %10s %12s %10s", "PLUGIN", "TOTAL ms", "CALLS", "AVG us", "% THREAD"));
            for (EventProfiler.Entry entry : profiler.byPlugin()) {
                // The columns are total milliseconds, call count, average microseconds per call,
                // and total time as a share of the profiling window from percentOfWall.
                out.add(String.format("%-26s %10.1f %10d %12.1f %9.2f%%",
                        entry.plugin(), entry.totalMillis(), entry.calls(),
                        entry.averageMicros(), entry.percentOfWall(profiler.wallNanos())));
            }
            out.add("");
            out.add("Top handlers:");
            int shown = 0;
            for (EventProfiler.Entry entry : profiler.entries()) {
                // shown is incremented as part of the check, so at most 20 handlers are listed,
                // taken from the front of entries, which is sorted by total time descending.
                if (shown++ >= 20) {
                    break;
                }
                out.add(String.format("  %-22s %-34s %8.1fms  %d calls  peak %.1fms",
                        entry.plugin(), entry.event(), entry.totalMillis(), entry.calls(), entry.maxMillis()));
            }
        } else {
            out.add("No profile has been run. Use /lunarlag profile 30 to measure plugin event cost.");
        }
        out.add("");

        title(out, "Recent stalls");
        List<SpikeRecorder.Spike> spikes = plugin.spikes().recent();
        if (spikes.isEmpty()) {
            out.add("None recorded since startup.");
        } else {
            for (SpikeRecorder.Spike spike : spikes) {
                out.add(spike.describeWithDate());
            }
        }
        out.add("");

        title(out, "LunarLag modules");
        for (LagModule module : plugin.modules().all()) {
            out.add(String.format("%-18s %-8s actions %d",
                    module.id(), module.isRunning() ? "running" : (module.isEnabled() ? "failed" : "off"), module.actions()));
            List<String> details = new ArrayList<>();
            // describe appends its own detail lines to the list passed in.
            module.describe(details);
            for (String detail : details) {
                // Details are stripped of formatting codes, trimmed and indented under their
                // module.
                out.add("    " + Text.strip(detail).trim());
            }
        }
        out.add("");

        title(out, "Installed plugins");
        StringBuilder names = new StringBuilder();
        for (Plugin installed : Bukkit.getPluginManager().getPlugins()) {
            // Each plugin becomes its name and version, with (disabled) appended when it is not
            // enabled, followed by ', '.
            names.append(installed.getName()).append(' ').append(installed.getDescription().getVersion())
                    .append(installed.isEnabled() ? "" : " (disabled)").append(", ");
        }
        // Drops the trailing ', ' after the last name; an empty builder prints none.
        out.add(names.length() == 0 ? "none" : names.substring(0, names.length() - 2));

        return out;
    }

    private static void title(List<String> out, String text) {
        // Each heading is a 72-character '=' rule above and below the indented title.
        out.add("=".repeat(72));
        out.add(" " + text);
        out.add("=".repeat(72));
    }
}
