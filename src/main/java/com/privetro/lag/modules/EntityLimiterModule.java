/*
 * Limits mobs, meaning living entities other than players, per chunk in two ways. The spawn
 * listener records every creature spawn for diagnostics. For natural, reinforcement, patrol and
 * village-invasion spawns, it cancels the spawn when the chunk already holds the total or
 * same-type cap. The periodic run hands the non-ignored worlds to a cursored ChunkSweeper, which
 * calls trim for each visited chunk. trim keeps mobs oldest first until the total, per-type or
 * per-block cap is met and removes the rest unless isRemovable protects them. The scratch
 * collections are shared fields that every trim call clears before use.
 */
package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.ChunkSweeper;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;
import com.privetro.lag.diagnostics.ChunkKey;
import com.privetro.lag.diagnostics.LagDiagnostics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.CreatureSpawnEvent;

/**
 * Caps how many mobs a single chunk may hold.
 *
 * <p><b>Spawn gating</b> refuses natural, reinforcement, patrol and village-invasion
 * spawns into a chunk that is already at its total or per-type cap.
 *
 * <p><b>The sweep</b> trims chunks over the per-chunk, per-type or per-block caps,
 * keeping the oldest mobs. A mob is protected if it is of an ignored type, named,
 * tamed, leashed, flagged persistent (each as configured), riding or being ridden.
 *
 * <p>The sweep is cursored, spreading the work across passes.
 */
public final class EntityLimiterModule extends LagModule {

    /**
     * Tick interval reported through intervalTicks; onLoad floors the configured value at 20.
     */
    private int interval = 40;

    private Scaled perChunkSameType;
    private Scaled perChunkTotal;
    private boolean protectNamed = true;
    private boolean protectTamed = true;
    private boolean protectLeashed = true;
    private boolean protectPersistent = false;
    /**
     * Type names are stored uppercased to match EntityType.name(); world names are stored
     * lowercased and compared against lowercased world names.
     */
    private final Set<String> ignoredTypes = new HashSet<>();
    private final Set<String> ignoredWorlds = new HashSet<>();

    /** Most mobs tolerated on a single block. Past this, the rest are removed. */
    private Scaled perBlockCap;

    /**
     * The sweeper keeps the position between runs, so a large world is covered over several
     * passes.
     */
    private final ChunkSweeper sweeper = new ChunkSweeper();
    /**
     * Reusable buffers for trim: the chunk's mobs, kept counts per type, and mob counts per packed
     * block key.
     */
    private final List<LivingEntity> scratch = new ArrayList<>(64);
    private final Map<String, Integer> keptPerType = new HashMap<>();
    private final Map<Integer, Integer> perBlock = new HashMap<>();
    /**
     * Reused as the target of Entity.getLocation(Location), so reading each mob's position does
     * not allocate a new Location.
     */
    private final Location cursor = new Location(null, 0, 0, 0);

    private long removedTotal;
    /**
     * Removals in which the mob's block was already full, counted even when another cap also
     * applied.
     */
    private long crammedTotal;
    /**
     * removedThisCycle grows inside trim across passes; when the sweeper reports a completed
     * cycle, run moves it into removedLastCycle and starts again at zero.
     */
    private int removedThisCycle;
    private int removedLastCycle;

    public EntityLimiterModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "entity-limiter";
    }

    @Override
    public String description() {
        return "Caps mobs per chunk and refuses spawns in chunks already at the cap.";
    }

    @Override
    protected int intervalTicks() {
        return interval;
    }

    @Override
    protected void onLoad() {
        interval = Math.max(20, cfg().getInt("check-interval-ticks", 40));
        perChunkSameType = Scaled.of(cfg(), "per-chunk-same-type", 32, 24, 16, 10);
        perChunkTotal = Scaled.of(cfg(), "per-chunk-total", 96, 72, 48, 28);
        perBlockCap = Scaled.of(cfg(), "per-block-cap", 16, 12, 8, 6);
        protectNamed = cfg().getBoolean("protect-named", true);
        protectTamed = cfg().getBoolean("protect-tamed", true);
        protectLeashed = cfg().getBoolean("protect-leashed", true);
        protectPersistent = cfg().getBoolean("protect-persistent", false);

        ignoredTypes.clear();
        for (String raw : cfg().getStringList("ignored-types")) {
            ignoredTypes.add(raw.trim().toUpperCase(Locale.ROOT));
        }
        ignoredWorlds.clear();
        for (String raw : cfg().getStringList("ignored-worlds")) {
            ignoredWorlds.add(raw.trim().toLowerCase(Locale.ROOT));
        }
        // Resetting the sweeper after a reload makes the next pass start a fresh cycle under the
        // new caps.
        sweeper.reset();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        LivingEntity entity = event.getEntity();
        // Spawns in ignored worlds are neither recorded nor capped.
        if (ignoredWorlds.contains(entity.getWorld().getName().toLowerCase(Locale.ROOT))) {
            return;
        }
        //count every creature spawn for diagnostics, including ones we then refuse
        Location at = entity.getLocation();
        plugin.diagnostics().record(ChunkKey.of(at), LagDiagnostics.Metric.SPAWN);

        // This runs after the diagnostic record, so spawns of ignored types are still counted
        // there.
        if (isProtectedType(entity)) {
            //ignored types are never refused
            return;
        }

        //only throttle natural population growth
        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        if (reason != CreatureSpawnEvent.SpawnReason.NATURAL
            && reason != CreatureSpawnEvent.SpawnReason.REINFORCEMENTS
            && reason != CreatureSpawnEvent.SpawnReason.PATROL
            && reason != CreatureSpawnEvent.SpawnReason.VILLAGE_INVASION) {
            return;
        }

        HealthState state = health();
        int total = perChunkTotal.getIntOrUnlimited(state);
        int sameType = perChunkSameType.getIntOrUnlimited(state);
        // When both caps are unlimited for this health state, the chunk's entities are never
        // scanned.
        if (total == Integer.MAX_VALUE && sameType == Integer.MAX_VALUE) {
            return;
        }

        int totalNearby = 0;
        int sameTypeNearby = 0;
        String type = entity.getType().name();
        // Only living non-players are counted, the same set trim works on, so gating and trimming
        // agree on what a mob is.
        for (Entity nearby : at.getChunk().getEntities()) {
            if (nearby instanceof LivingEntity && !(nearby instanceof Player)) {
                totalNearby++;
                if (nearby.getType().name().equals(type)) {
                    sameTypeNearby++;
                }
            }
        }
        // The check uses >=, so a chunk that has reached the cap refuses the next spawn: with a
        // total cap of 48 and 48 mobs counted, the spawn is cancelled.
        if (totalNearby >= total || sameTypeNearby >= sameType) {
            event.setCancelled(true);
            countAction();
        }
    }

    @Override
    protected void run() {
        HealthState state = health();
        int total = perChunkTotal.getIntOrUnlimited(state);
        int sameType = perChunkSameType.getIntOrUnlimited(state);
        // Caps are read once per run and passed into trim, so every chunk visited in this pass
        // uses the same limits even if health changes mid-pass.
        int perBlockLimit = perBlockCap.getIntOrUnlimited(state);
        // With all three caps unlimited, the sweeper is not called at all, and its position and
        // cycle counters stay where they were.
        if (total == Integer.MAX_VALUE && sameType == Integer.MAX_VALUE
                && perBlockLimit == Integer.MAX_VALUE) {
            return;
        }

        ChunkSweeper.Result result = sweeper.sweep(
            worlds(),
            plugin.sweepBudgetNanos(),
            plugin.maxChunksPerPass(),
            chunk -> trim(chunk, total, sameType, perBlockLimit));

        if (result.cycleCompleted()) {
            removedLastCycle = removedThisCycle;
            removedThisCycle = 0;
        }
    }

    private List<World> worlds() {
        List<World> out = new ArrayList<>(plugin.getServer().getWorlds().size());
        for (World world : plugin.getServer().getWorlds()) {
            if (!ignoredWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) {
                out.add(world);
            }
        }
        return out;
    }

    private void trim(Chunk chunk, int totalCap, int sameTypeCap, int perBlockLimit) {
        Entity[] inChunk = chunk.getEntities();
        // A cheap first test on the raw entity count, which includes items and players: if even
        // that is at or below the smallest cap, no cap can be exceeded. With caps 48, 16 and 8, a
        // chunk holding 7 entities returns here.
        if (inChunk.length <= Math.min(perBlockLimit, Math.min(totalCap, sameTypeCap))) {
            return;
        }

        scratch.clear();
        perBlock.clear();
        int densestBlock = 0;
        for (Entity entity : inChunk) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
                scratch.add(living);
                entity.getLocation(cursor);
                //block position within the chunk packed into one int key
                int slot = blockKey(cursor);
                // The running maximum of the per-block counts is the densest block, used to decide
                // whether per-block trimming is needed.
                int stacked = perBlock.merge(slot, 1, Integer::sum);
                if (stacked > densestBlock) {
                    densestBlock = stacked;
                }
            }
        }

        // The mob count at or below both chunk caps means neither can be exceeded; combined with
        // no block over its limit, nothing would be removed.
        if (scratch.size() <= Math.min(totalCap, sameTypeCap) && densestBlock <= perBlockLimit) {
            return;
        }

        //oldest first, so the longest-lived mobs are the ones kept
        scratch.sort((a, b) -> Integer.compare(b.getTicksLived(), a.getTicksLived()));

        // perBlock is cleared again because it now counts kept mobs per block rather than all mobs
        // per block.
        keptPerType.clear();
        perBlock.clear();
        int kept = 0;
        int removed = 0;
        int crammed = 0;
        for (LivingEntity entity : scratch) {
            String type = entity.getType().name();
            entity.getLocation(cursor);
            int slot = blockKey(cursor);
            int keptOfType = keptPerType.getOrDefault(type, 0);
            int sharingTheBlock = perBlock.getOrDefault(slot, 0);
            boolean smothered = sharingTheBlock >= perBlockLimit;

            // A protected mob that is over a cap is still kept and counted, so it uses up the cap
            // and can push later, younger mobs out. With a total cap of 3, four unprotected mobs
            // lose the youngest; if that youngest is named and protected, it stays and kept
            // becomes 4.
            boolean overCap = kept >= totalCap || keptOfType >= sameTypeCap || smothered;
            if (overCap && isRemovable(entity)) {
                entity.remove();
                removed++;
                if (smothered) {
                    crammed++;
                }
            } else {
                keptPerType.put(type, keptOfType + 1);
                perBlock.put(slot, sharingTheBlock + 1);
                kept++;
            }
        }

        // Counters and the module's action count change only when something was removed.
        if (removed > 0) {
            removedTotal += removed;
            removedThisCycle += removed;
            crammedTotal += crammed;
            countActions(removed);
        }
    }

    /**
     * Packs a block's height and its X and Z within the chunk (4 bits each) into
     * one int.
     */
    private static int blockKey(Location at) {
        // The height is offset by 64 so that heights from -64 upward give a non-negative field.
        // Block (-3, 70, 17) gives 134 << 8 = 34304, then -3 & 15 = 13 << 4 = 208, and 17 & 15 =
        // 1, for a key of 34513. X and Z are masked to the chunk, so the key is meaningful only
        // within a single chunk.
        return (at.getBlockY() + 64) << 8
            | (at.getBlockX() & 15) << 4
            | (at.getBlockZ() & 15);
    }

    /**
     * Whether the sweep may remove this one. A single false here is what keeps
     * named animals, tamed pets, and anything caught in a leash alive.
     */
    private boolean isRemovable(LivingEntity entity) {
        if (isProtectedType(entity)) {
            return false;
        }
        // Mobs that are already dead or no longer valid are skipped rather than removed.
        if (entity.isDead() || !entity.isValid()) {
            return false;
        }
        if (protectNamed && entity.getCustomName() != null) {
            return false;
        }
        if (protectTamed && entity instanceof Tameable tameable && tameable.isTamed()) {
            return false;
        }
        if (protectLeashed && entity.isLeashed()) {
            return false;
        }
        if (protectPersistent && entity.isPersistent()) {
            return false;
        }
        //mobs riding or being ridden are left alone
        if (!entity.getPassengers().isEmpty() || entity.getVehicle() != null) {
            return false;
        }
        return true;
    }

    private boolean isProtectedType(Entity entity) {
        // The ignored-type check is shared with the spawn gate, so an ignored type is never
        // refused a spawn and never trimmed.
        return ignoredTypes.contains(entity.getType().name());
    }

    @Override
    public void describe(List<String> lines) {
        HealthState state = health();
        lines.add("&7  cap now: &f" + capText(perChunkTotal.getIntOrUnlimited(state))
            + " &7per chunk, &f" + capText(perChunkSameType.getIntOrUnlimited(state))
            + " &7per type, &f" + capText(perBlockCap.getIntOrUnlimited(state)) + " &7per block");
        lines.add("&7  removed: &f" + removedTotal + " &7total (&f" + crammedTotal
            + " &7crammed), &f" + removedLastCycle + " &7last full pass &8(" + sweeper.summary() + ")");
    }

    private static String capText(int cap) {
        // Integer.MAX_VALUE is how getIntOrUnlimited's result is read as "no cap" throughout this
        // class.
        return cap == Integer.MAX_VALUE ? "unlimited" : String.valueOf(cap);
    }
}
