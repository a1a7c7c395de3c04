/*
 * Enforces a per-chunk, per-second budget on redstone current changes and piston moves. Each event
 * bumps a counter for its chunk, and the 20-tick run() clears all counters. When a count first
 * exceeds the allowance in a chunk that is not yet throttled, trip() starts a cooldown, which
 * lowers the allowance to a percentage of the budget, and it alerts, logs and records the chunk as
 * an offender. Offender history is loaded on start, pruned and saved every 300 runs and on stop,
 * and saved again when cleared.
 */
package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;
import com.privetro.lag.diagnostics.ChunkKey;
import com.privetro.lag.diagnostics.LagDiagnostics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockRedstoneEvent;

/**
 * Rate-limits runaway redstone and piston arrays per chunk.
 *
 * <p>Beyond a chunk's updates-per-second budget, redstone changes are held at their old current
 * and piston moves are cancelled. When a chunk trips, it is put on a cooldown during which the
 * <em>effective</em> budget drops to {@code throttled-budget-percent}. Trips are remembered in a
 * per-chunk offender table, persisted to {@code redstone-offenders.yml}.
 */
public final class RedstoneGuardModule extends LagModule {

    /** Usual members of a clock array; only these are broken when breaking clocks is enabled. */
    private static final Set<Material> CLOCK_COMPONENTS = Set.of(Material.REPEATER, Material.COMPARATOR,
            Material.OBSERVER, Material.REDSTONE_TORCH, Material.REDSTONE_WALL_TORCH);

    private static final String OFFENDER_FILE = "redstone-offenders.yml";
    /**
     * Cap on distinct block keys per Offender. Once eight are held, new positions are ignored, but
     * the eight already held keep counting.
     */
    private static final int MAX_TRACKED_BLOCKS = 8;

    private Scaled maxRedstone;
    private Scaled maxPiston;
    private int cooldownSeconds = 15;
    private int throttledBudgetPercent = 25;
    private boolean breakClocks = false;
    private boolean alertAdmins = true;
    private boolean trackOffenders = true;
    private int offenderKeep = 25;

    /**
     * A one-element int array is a mutable counter, so the ++ in the handlers updates the map
     * value in place. Both maps are emptied by run(), which makes each count a per-interval total.
     */
    private final Map<ChunkKey, int[]> redstoneThisSecond = new HashMap<>();
    private final Map<ChunkKey, int[]> pistonThisSecond = new HashMap<>();
    /** Chunk -> epoch millis at which its cooldown expires. */
    private final Map<ChunkKey, Long> throttledUntil = new HashMap<>();
    /** Chunks that have tripped, including ones loaded from earlier sessions. */
    private final Map<ChunkKey, Offender> offenders = new HashMap<>();
    /**
     * Chunks with a clock-break task already scheduled. This stops repeated trips from queueing
     * several tasks for one chunk in the same tick.
     */
    private final Set<ChunkKey> pendingBreaks = new HashSet<>();
    private int trippedTotal;
    private int secondsSinceSave;

    public RedstoneGuardModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "redstone-guard";
    }

    @Override
    public String description() {
        return "Rate-limits runaway redstone and piston arrays per chunk, and remembers the offenders.";
    }

    @Override
    protected int intervalTicks() {
        return 20;
    }

    @Override
    protected void onLoad() {
        maxRedstone = Scaled.of(cfg(), "max-updates-per-chunk-per-second", 1200, 900, 500, 250);
        maxPiston = Scaled.of(cfg(), "max-piston-moves-per-chunk-per-second", 0, 120, 60, 30);
        // Clamped to at least 1 second. The throttle percentage is clamped to 0..100, and the
        // offender limit to at least 1.
        cooldownSeconds = Math.max(1, cfg().getInt("cooldown-seconds", 15));
        throttledBudgetPercent = Math.max(0, Math.min(100, cfg().getInt("throttled-budget-percent", 25)));
        breakClocks = cfg().getBoolean("break-offending-clocks", false);
        alertAdmins = cfg().getBoolean("alert-admins", true);
        trackOffenders = cfg().getBoolean("track-offenders", true);
        offenderKeep = Math.max(1, cfg().getInt("remember-offenders", 25));
    }

    @Override
    protected void onStart() {
        if (trackOffenders) loadOffenders();
    }

    @Override
    protected void onStop() {
        if (trackOffenders) saveOffenders();
        redstoneThisSecond.clear();
        pistonThisSecond.clear();
        throttledUntil.clear();
        pendingBreaks.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onRedstone(BlockRedstoneEvent event) {
        int budget = maxRedstone.getIntOrUnlimited(health());
        // Fast path: with no limit and no active cooldowns, the event is not even recorded in
        // diagnostics.
        if (budget == Integer.MAX_VALUE && throttledUntil.isEmpty()) return;

        Block block = event.getBlock();
        ChunkKey chunk = new ChunkKey(block.getWorld().getName(), block.getX() >> 4, block.getZ() >> 4);
        plugin.diagnostics().record(chunk, LagDiagnostics.Metric.REDSTONE);
        // Cooldowns may still be pending, but an unlimited budget lets every update through, after
        // it has been counted for diagnostics.
        if (budget == Integer.MAX_VALUE) return;

        int allowance = effectiveLimit(chunk, budget);
        // The counter is incremented before the comparison, so with an allowance of 500, updates
        // 1..500 pass and the 501st is the first held.
        int count = ++redstoneThisSecond.computeIfAbsent(chunk, k -> new int[1])[0];
        if (count <= allowance) return;

        // Only the first excess update in an unthrottled chunk trips. After that the chunk is
        // throttled, so later excess updates are held without new alerts. With a budget of 500 and
        // 25 percent, the count is already 501, above the throttled allowance of 125. Every
        // further update that second is held.
        if (!isThrottled(chunk)) trip(chunk, block, count, "redstone");
        // Rejects the change by keeping the old current, since this handler never cancels the
        // event.
        event.setNewCurrent(event.getOldCurrent());
        countAction();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (overPistonLimit(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (overPistonLimit(event.getBlock())) event.setCancelled(true);
    }

    /** Shared piston budget check. Returns {@code true} when the move must be cancelled. */
    private boolean overPistonLimit(Block block) {
        int budget = maxPiston.getIntOrUnlimited(health());
        // Unlike the redstone path, an unlimited piston budget returns before diagnostics, so
        // piston moves are recorded only while a limit applies.
        if (budget == Integer.MAX_VALUE) return false;

        ChunkKey chunk = new ChunkKey(block.getWorld().getName(), block.getX() >> 4, block.getZ() >> 4);
        plugin.diagnostics().record(chunk, LagDiagnostics.Metric.PISTON);

        int allowance = effectiveLimit(chunk, budget);
        int count = ++pistonThisSecond.computeIfAbsent(chunk, k -> new int[1])[0];
        if (count <= allowance) return false;

        if (!isThrottled(chunk)) trip(chunk, block, count, "piston");
        countAction();
        return true;
    }

    private int effectiveLimit(ChunkKey chunk, int budget) {
        // Integer division truncates: a budget of 30 at 25 percent gives 750/100 = 7. The max(1,
        // ...) keeps at least one action per interval, even at 0 percent.
        return isThrottled(chunk) ? Math.max(1, budget * throttledBudgetPercent / 100) : budget;
    }

    private boolean isThrottled(ChunkKey chunk) {
        Long until = throttledUntil.get(chunk);
        // Expired entries stay in the map until run() removes them, so this compares against the
        // clock and does not trust presence alone.
        return until != null && until > System.currentTimeMillis();
    }

    /** The block that blows the budget of an unthrottled chunk starts the cooldown and gets offender credit. */
    private void trip(ChunkKey chunk, Block block, int rate, String kind) {
        // The 1000L keeps the multiplication in long, so a large cooldown-seconds value cannot
        // overflow int.
        throttledUntil.put(chunk, System.currentTimeMillis() + cooldownSeconds * 1000L);
        trippedTotal++;
        if (trackOffenders) {
            offenders.computeIfAbsent(chunk, Offender::new).note(block, rate, kind);
        }

        // Recomputes the throttled rate only for the alert text. It uses getInt rather than
        // effectiveLimit, because the chunk is already throttled at this point.
        int effective = Math.max(1, (kind.equals("piston") ? maxPiston : maxRedstone).getInt(health())
                * throttledBudgetPercent / 100);
        if (alertAdmins) {
            plugin.alerts().notifyAdmins(kind + "-" + chunk,
                    "&e" + kind + " throttled at &f" + chunk + "&e - " + rate + "/sec. Down to ~"
                            + effective + "/sec for " + cooldownSeconds + "s. &f/lunarlag redstone&e for details.");
        }
        plugin.getLogger().warning(kind + " throttled at " + chunk + " (" + rate + "/sec) around "
                + block.getType().name() + " at " + block.getX() + "," + block.getY() + "," + block.getZ() + ".");
        plugin.discord().redstoneTrip(kind, chunk.toString(), rate,
                block.getType().name() + " at " + block.getX() + "," + block.getY() + "," + block.getZ());

        // The Set.add result means only the first trip per chunk schedules a break until that task
        // runs. The block broken is the one that tripped, not the whole clock.
        if (breakClocks && pendingBreaks.add(chunk)) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                pendingBreaks.remove(chunk);
                // The type is checked when the task runs, one tick later, because the block may
                // have changed in between. Anything that is not in CLOCK_COMPONENTS is left alone.
                if (CLOCK_COMPONENTS.contains(block.getType())) {
                    block.setType(Material.AIR);
                    plugin.getLogger().warning("Broke offending redstone component at " + chunk + ".");
                }
            });
        }
    }

    @Override
    protected void run() {
        redstoneThisSecond.clear();
        pistonThisSecond.clear();

        long now = System.currentTimeMillis();
        // Drops expired cooldowns, so throttledChunks() and describe() count only active ones.
        throttledUntil.entrySet().removeIf(e -> e.getValue() <= now);

        // Counts runs, not wall time. At 20 ticks per run, 300 runs is about five minutes at full
        // tick rate. The table is pruned before saving so the file holds at most offenderKeep
        // entries.
        if (trackOffenders && ++secondsSinceSave >= 300) {
            secondsSinceSave = 0;
            pruneOffenders();
            saveOffenders();
        }
    }

    // ===================================================================== offenders

    /** Every known offending chunk, worst first. */
    public List<Offender> offenders() {
        // Returns a sorted copy, by trips and highest first. Ties come out in HashMap order, which
        // is unspecified.
        List<Offender> out = new ArrayList<>(offenders.values());
        out.sort(Comparator.comparingInt(Offender::trips).reversed());
        return out;
    }

    public int throttledChunks() {
        return throttledUntil.size();
    }

    public void clearOffenders() {
        offenders.clear();
        saveOffenders();
    }

    private void pruneOffenders() {
        if (offenders.size() <= offenderKeep) return;
        // Keeps the first offenderKeep entries by trips. With a keep of 25 and 30 known chunks,
        // ranks 25..29 are removed, and ties at the cut are resolved arbitrarily.
        List<Offender> ranked = offenders();
        for (int i = offenderKeep; i < ranked.size(); i++) {
            offenders.remove(ranked.get(i).chunk());
        }
    }

    private File offenderFile() {
        return new File(plugin.getDataFolder(), OFFENDER_FILE);
    }

    private void loadOffenders() {
        File file = offenderFile();
        // A missing file or a missing offenders section leaves the in-memory table unchanged.
        if (!file.isFile()) return;
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = data.getConfigurationSection("offenders");
        if (root == null) return;

        for (String key : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(key);
            if (s == null) continue;
            // Entries are keyed by index in the file, and the chunk comes from the stored fields.
            // Two entries naming the same chunk leave only the last one in the map.
            ChunkKey chunk = new ChunkKey(s.getString("world", "world"), s.getInt("x"), s.getInt("z"));
            Offender offender = new Offender(chunk);
            offender.trips = s.getInt("trips");
            offender.worstRate = s.getInt("worst-rate");
            offender.lastTrip = s.getLong("last-trip");
            offender.kind = s.getString("kind", "redstone");
            String block = s.getString("block");
            // Only the worst block is persisted, so it is restored with a weight of the trip
            // count. The weight is at least 1 because worstBlock() needs a count above 0 to pick
            // it.
            if (block != null && !block.isEmpty()) offender.blocks.put(block, Math.max(1, offender.trips));
            offenders.put(chunk, offender);
        }
        plugin.getLogger().info("Loaded " + offenders.size() + " known redstone offender(s).");
    }

    private void saveOffenders() {
        YamlConfiguration data = new YamlConfiguration();
        data.options().setHeader(List.of("Chunks that have tripped the redstone or piston limiter.",
                "Written by LunarLag; safe to delete. Cleared with /lunarlag redstone clear."));
        int index = 0;
        // Writes in ranked order, with keys 0..n-1. The per-block history is reduced to its single
        // worst entry, so a later load cannot rebuild the other positions.
        for (Offender offender : offenders()) {
            String path = "offenders." + index++;
            data.set(path + ".world", offender.chunk.world());
            data.set(path + ".x", offender.chunk.x());
            data.set(path + ".z", offender.chunk.z());
            data.set(path + ".trips", offender.trips);
            data.set(path + ".worst-rate", offender.worstRate);
            data.set(path + ".last-trip", offender.lastTrip);
            data.set(path + ".kind", offender.kind);
            data.set(path + ".block", offender.worstBlock());
        }
        try {
            // Creates the data folder first so save() has a directory to write into. A failed
            // write is logged and otherwise ignored, and the in-memory table is kept.
            plugin.getDataFolder().mkdirs();
            data.save(offenderFile());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save " + OFFENDER_FILE + ": " + e.getMessage());
        }
    }

    @Override
    public void describe(List<String> lines) {
        HealthState health = health();
        int redstone = maxRedstone.getIntOrUnlimited(health);
        int piston = maxPiston.getIntOrUnlimited(health);
        // Integer.MAX_VALUE is the unlimited marker from getIntOrUnlimited, so it is shown as text
        // and not as a number.
        lines.add("&7  limits: &f" + (redstone == Integer.MAX_VALUE ? "unlimited" : redstone + "/chunk/sec")
                + " &7redstone, &f" + (piston == Integer.MAX_VALUE ? "unlimited" : piston + "/chunk/sec") + " &7pistons");
        lines.add("&7  throttled now: &f" + throttledUntil.size() + " &7chunks, &f" + trippedTotal
                + " &7trips, &f" + offenders.size() + " &7known offenders");
    }

    /** Cumulative trip history for one chunk. */
    public static final class Offender {

        private final ChunkKey chunk;
        /**
         * Maps "x,y,z TYPE" to how many trips that block started. It holds at most
         * MAX_TRACKED_BLOCKS keys.
         */
        private final Map<String, Integer> blocks = new HashMap<>();
        private int trips;
        private int worstRate;
        private long lastTrip;
        /**
         * Holds the kind of the most recent trip, not of all trips. A fresh offender defaults to
         * redstone.
         */
        private String kind = "redstone";

        Offender(ChunkKey chunk) {
            this.chunk = chunk;
        }

        public ChunkKey chunk() {
            return chunk;
        }

        public int trips() {
            return trips;
        }

        public int worstRate() {
            return worstRate;
        }

        public long lastTrip() {
            return lastTrip;
        }

        public String kind() {
            return kind;
        }

        /** The block (position and type) that most often started a throttle in this chunk. */
        public String worstBlock() {
            String best = "unknown";
            int bestCount = 0;
            for (Map.Entry<String, Integer> e : blocks.entrySet()) {
                // The strict > keeps the first key seen on ties, in HashMap order. An empty map,
                // or only zero counts, returns "unknown".
                if (e.getValue() > bestCount) {
                    bestCount = e.getValue();
                    best = e.getKey();
                }
            }
            return best;
        }

        void note(Block block, int rate, String kind) {
            trips++;
            lastTrip = System.currentTimeMillis();
            this.kind = kind;
            if (rate > worstRate) worstRate = rate;
            String key = block.getX() + "," + block.getY() + "," + block.getZ() + " " + block.getType().name();
            // A new position is added only while fewer than eight are held. Known positions always
            // count up.
            if (blocks.size() < MAX_TRACKED_BLOCKS || blocks.containsKey(key)) {
                blocks.merge(key, 1, Integer::sum);
            }
        }
    }
}
