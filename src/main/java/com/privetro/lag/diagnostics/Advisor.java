/*
 * Builds a severity-ranked list of plain-language findings about server load. census() walks every
 * loaded world once to count entities, non-player living entities, dropped items and loaded
 * chunks. findings() checks that census against tick timing, heap, redstone, hotspot, network,
 * spike and JVM readings taken from the plugin, and adds a Finding for each threshold crossed.
 * typeCensus() and fullestChunks() give sorted breakdowns by entity type and by chunk, each cut to
 * a limit the caller supplies. findings() takes the census as an argument, so its entity and chunk
 * judgements are only as fresh as the caller's census() call.
 */
package com.privetro.lag.diagnostics;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.PerformanceMonitor;
import com.privetro.lag.modules.NetworkTuningModule;
import com.privetro.lag.modules.RedstoneGuardModule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Turns all the measurement into plain advice.
 */
public final class Advisor {

    /**
     * Declaration order is also the report order: findings() sorts by ordinal, so CRITICAL comes
     * first and GOOD last, and reordering these constants reorders every report.
     */
    public enum Severity {
        CRITICAL("&c"),
        WARNING("&e"),
        NOTE("&7"),
        GOOD("&a");

        /**
         * Display prefix carried with each severity; this class only stores it and hands it out
         * through colour().
         */
        private final String colour;

        Severity(String colour) {
            this.colour = colour;
        }

        public String colour() {
            return colour;
        }
    }

    /**
     * One line of advice; JvmAudit notes of CRITICAL or WARNING severity are copied into this
     * shape.
     */
    public record Finding(Severity severity, String text) {}

    /**
     * Totals across all worlds: entities includes players, living excludes both players and items,
     * and chunks is every loaded chunk.
     */
    public record Census(int entities, int living, int items, int chunks) {}

    private final LunarLag plugin;

    public Advisor(LunarLag plugin) {
        this.plugin = plugin;
    }

    /** Counts everything being simulated right now, across every world. */
    public Census census() {
        int entities = 0;
        int living = 0;
        int items = 0;
        int chunks = 0;
        // Players are counted in entities but never in living, which is why findings() subtracts
        // the online count when deriving the leftover total.
        for (World world : Bukkit.getWorlds()) {
            chunks += world.getLoadedChunks().length;
            for (Entity entity : world.getEntities()) {
                entities++;
                if (entity instanceof Item) {
                    items++;
                } else if (entity instanceof LivingEntity && !(entity instanceof Player)) {
                    living++;
                }
            }
        }
        return new Census(entities, living, items, chunks);
    }

    public record TypeCount(String type, int count) {}

    /**
     * Counts entities by type name across all worlds, largest first; ties come out in no fixed
     * order because counting goes through a HashMap. A limit at or above the number of types
     * returns the whole list, otherwise a sublist view of the first limit entries.
     */
    public List<TypeCount> typeCensus(int limit) {
        Map<String, Integer> counts = new HashMap<>();
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                counts.merge(entity.getType().name(), 1, Integer::sum);
            }
        }
        List<TypeCount> list = new ArrayList<>(counts.size());
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            list.add(new TypeCount(e.getKey(), e.getValue()));
        }
        list.sort(Comparator.comparingInt(TypeCount::count).reversed());
        return list.size() > limit ? list.subList(0, limit) : list;
    }

    public record ChunkLoad(ChunkKey chunk, int entities) {}

    /** The densest chunks on the server right now, by entity count. */
    public List<ChunkLoad> fullestChunks(int limit) {
        List<ChunkLoad> list = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                int count = chunk.getEntities().length;
                // Empty chunks are skipped, so the result can be shorter than limit even when many
                // chunks are loaded.
                if (count > 0) {
                    list.add(new ChunkLoad(ChunkKey.of(chunk), count));
                }
            }
        }
        // Densest first, then trimmed to limit the same way as typeCensus().
        list.sort(Comparator.comparingInt(ChunkLoad::entities).reversed());
        return list.size() > limit ? list.subList(0, limit) : list;
    }

    /**
     * Runs independent checks in a fixed order, each adding a finding only when its threshold is
     * crossed. The final sort is stable, so findings of equal severity keep the order of the
     * sections below.
     */
    public List<Finding> findings(Census census) {
        List<Finding> out = new ArrayList<>();
        PerformanceMonitor monitor = plugin.monitor();
        int online = Bukkit.getOnlinePlayers().size();

        // --- Tick time -----------------------------------------------------
        double mspt = monitor.averageMspt();
        // A negative average produces no tick-time finding. 50ms is the whole per-tick budget at
        // 20 TPS (1000ms / 20), so going over it is critical whatever targetMspt is; between
        // targetMspt and 50 it is only a warning.
        if (mspt >= 0) {
            if (mspt > 50.0) {
                out.add(new Finding(Severity.CRITICAL,
                        "Ticks are taking " + fmt(mspt) + "ms. Anything over 50ms means the server "
                                + "cannot keep 20 TPS at all."));
            } else if (mspt > monitor.targetMspt()) {
                out.add(new Finding(Severity.WARNING,
                        "Ticks are taking " + fmt(mspt) + "ms against a " + fmt(monitor.targetMspt())
                                + "ms budget. No headroom for a spike."));
            }
        }

        // --- Longest stall -------------------------------------------------
        double gap = monitor.worstTickGapMillis();
        // Half a second is the cut-off; this gap comes from the monitor's sample window, separate
        // from the recorded spikes checked further down.
        if (gap > 500) {
            out.add(new Finding(Severity.WARNING,
                    "Longest stall in the sample window was " + fmt(gap) + "ms. Single freezes that long are "
                            + "usually a save, a GC pause, or chunk generation."));
        }

        // --- Memory --------------------------------------------------------
        double heap = PerformanceMonitor.memoryUsedPercent();
        // Above 92% is critical, above 85% up to 92% a warning, and anything lower adds nothing.
        if (heap > 92) {
            out.add(new Finding(Severity.CRITICAL,
                    "Heap is at " + fmt(heap) + "% (" + PerformanceMonitor.usedMemoryMb() + "MB of "
                            + PerformanceMonitor.maxMemoryMb() + "MB). The JVM is spending its time collecting "
                            + "garbage, which looks exactly like lag. Raise -Xmx or reduce load; no plugin can "
                            + "fix this."));
        } else if (heap > 85) {
            out.add(new Finding(Severity.WARNING, "Heap is at " + fmt(heap) + "%. Getting tight."));
        }

        // --- Entities ------------------------------------------------------
        if (census.living() > 8000) {
            out.add(new Finding(Severity.CRITICAL,
                    census.living() + " living entities are loaded. This is almost always the main cause "
                            + "of low TPS. Tighten modules.entity-limiter.per-chunk-total."));
        } else if (census.living() > 3000) {
            out.add(new Finding(Severity.WARNING,
                    census.living() + " living entities are loaded. Worth capping harder if TPS is dipping."));
        }
        // Item and living thresholds are judged separately, so one census can yield both an entity
        // and an item finding.
        if (census.items() > 3000) {
            out.add(new Finding(Severity.WARNING,
                    census.items() + " ground items are loaded. Run /lunarlag clear, or lower "
                            + "item-optimizer.per-chunk-cap."));
        }

        // Everything that is a mob, an item or a player has already been counted.
        // What is left over - experience orbs, arrows, falling blocks and so on -
        // gets its own headline.
        int misc = census.entities() - census.living() - census.items() - online;
        // Example: 12000 entities, 2000 living, 1500 items and 20 online leaves 8480, which passes
        // 8000 and is critical; subtracting online removes the players that census() put only in
        // entities.
        if (misc > 8000) {
            out.add(new Finding(Severity.CRITICAL,
                    misc + " entities are neither mobs nor items - experience orbs, arrows, falling "
                            + "blocks and the like. Run /lunarlag entities to see which, and check the "
                            + "misc-entities module is enabled."));
        } else if (misc > 3000) {
            out.add(new Finding(Severity.WARNING,
                    misc + " non-mob, non-item entities are loaded. /lunarlag entities breaks it down "
                            + "by type."));
        }

        // --- Redstone ------------------------------------------------------
        LagModule redstone = plugin.modules().get("redstone-guard");
        // The module is fetched by id and used only if it is a RedstoneGuardModule; anything else,
        // or nothing, skips this check. The first offender is reported as the worst, and 10 or
        // more trips raises it from warning to critical.
        if (redstone instanceof RedstoneGuardModule r) {
            List<RedstoneGuardModule.Offender> offenders = r.offenders();
            if (!offenders.isEmpty()) {
                RedstoneGuardModule.Offender worst = offenders.get(0);
                out.add(new Finding(
                        worst.trips() >= 10 ? Severity.CRITICAL : Severity.WARNING,
                        offenders.size() + " chunk(s) have tripped the redstone limiter. Worst is "
                                + worst.chunk() + " (" + worst.trips() + " trips, peak "
                                + worst.worstRate() + "/s) around " + worst.worstBlock()
                                + ". Full list: /lunarlag redstone"));
            }
        }

        // --- Chunks --------------------------------------------------------
        if (online > 0) {
            // Integer division: 2000 chunks with 2 players online gives 1000 each, above 900, so a
            // warning. With nobody online, the separate 2000-chunk test applies instead.
            int perPlayer = census.chunks() / Math.max(1, online);
            if (perPlayer > 900) {
                out.add(new Finding(Severity.WARNING,
                        census.chunks() + " chunks loaded for " + online + " player(s) - " + perPlayer
                                + " each. Lower view-distance, or look for chunk loaders holding regions open."));
            }
        } else if (census.chunks() > 2000) {
            out.add(new Finding(Severity.WARNING,
                    census.chunks() + " chunks are loaded with nobody online. Something is pinning them."));
        }

        // --- Heat map: where activity is actually happening ----------------
        List<LagDiagnostics.Hotspot> hots = plugin.diagnostics().hotspots();
        if (!hots.isEmpty()) {
            // Only the first hotspot is judged, on the metric it reports as its worst: 100 per
            // second or more is critical, 20 up to 100 a warning, and below 20 adds nothing.
            LagDiagnostics.Hotspot worst = hots.get(0);
            LagDiagnostics.Metric metric = worst.worstMetric();
            double rate = worst.rate(metric);
            if (rate >= 100) {
                out.add(new Finding(Severity.CRITICAL,
                        "Chunk " + worst.chunk() + " is running " + fmt(rate) + " " + metric.label()
                                + " per second. Go and look at it: /lunarlag tp 1"));
            } else if (rate >= 20) {
                out.add(new Finding(Severity.WARNING,
                        "Chunk " + worst.chunk() + " is the busiest on the server (" + fmt(rate)
                                + " " + metric.label() + "/s)."));
            }
        }

        // --- Network -------------------------------------------------------
        LagModule network = plugin.modules().get("network-tuning");
        // Ping checks run only when players are online and the module is a NetworkTuningModule.
        if (network instanceof NetworkTuningModule n && online > 0) {
            double ping = n.averagePing();
            int slow = n.playersAboveThreshold();
            if (ping >= 0 && ping > 200) {
                out.add(new Finding(Severity.WARNING,
                        "Average ping is " + fmt(ping) + "ms. If the server itself is healthy, that is network "
                                + "distance or bandwidth, not tick time - check host location and upload capacity."));
            }
            // online / 2 is integer division, so with 3 online a single slow player meets the bar
            // of 1. The slow > 0 test stops a lone player with no slow players (0 >= 0) from
            // reporting.
            if (slow > 0 && slow >= online / 2) {
                out.add(new Finding(Severity.WARNING,
                        slow + " of " + online + " players are above " + n.highPingThreshold()
                                + "ms. When it is most of the server at once, suspect the host's uplink."));
            }
        }

        // --- View distance -------------------------------------------------
        int view = Bukkit.getViewDistance();
        // Only a configured view distance above 10 gets a note.
        if (view > 10) {
            out.add(new Finding(Severity.NOTE,
                    "server.properties view-distance is " + view + ". 8 costs a fraction as much and few "
                            + "players notice. Run /lunarlag optimize."));
        }

        // --- Disabled modules ---------------------------------------------
        List<String> off = new ArrayList<>();
        // Every registered module that is not enabled is listed, in the order all() returns them.
        for (LagModule m : plugin.modules().all()) {
            if (!m.isEnabled()) {
                off.add(m.id());
            }
        }
        if (!off.isEmpty()) {
            out.add(new Finding(Severity.NOTE, "Disabled modules: " + String.join(", ", off) + "."));
        }

        // --- What already happened ----------------------------------------
        List<SpikeRecorder.Spike> spikes = plugin.spikes().recent();
        if (!spikes.isEmpty()) {
            // Starts at 0, so the reported worst is the largest gap among the recent spikes.
            double worstStall = 0;
            for (SpikeRecorder.Spike s : spikes) {
                worstStall = Math.max(worstStall, s.gapMillis());
            }
            out.add(new Finding(Severity.WARNING,
                    spikes.size() + " stall(s) recorded, worst " + fmt(worstStall)
                            + "ms. See /lunarlag history, or spikes.log in the plugin folder."));
        }

        for (JvmAudit.Note note : plugin.jvmAudit().audit()) {
            // Only CRITICAL and WARNING JVM notes are carried over; the audit's NOTE and GOOD
            // lines are dropped here.
            if (note.severity() == Severity.CRITICAL || note.severity() == Severity.WARNING) {
                out.add(new Finding(note.severity(), note.text()));
            }
        }

        // Reached only when every check above stayed silent, including the disabled-module and JVM
        // checks; the wording then depends on whether the monitor currently reports HEALTHY.
        if (out.isEmpty()) {
            HealthState state = plugin.monitor().state();
            out.add(new Finding(Severity.GOOD, state == HealthState.HEALTHY
                    ? "Nothing to report. Server is at target with headroom to spare."
                    : "No single dominant cause found. The load looks spread across normal gameplay."));
        }

        // Sorts by severity ordinal, CRITICAL first; List.sort is stable, so section order
        // survives within each severity.
        out.sort(Comparator.comparingInt(f -> f.severity().ordinal()));
        return out;
    }

    /**
     * One decimal place in the default locale, so the decimal separator can vary with the
     * machine's locale.
     */
    private static String fmt(double v) {
        return String.format("%.1f", v);
    }
}
