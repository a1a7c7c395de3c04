/*
 * Counts explosions and primed TNT spawns per chunk in one-second windows. Entity and block
 * explosions share one per-chunk counter through overExplosionLimit, and TNT spawns use a separate
 * one. Each event increments its chunk's counter and is cancelled once the count passes the
 * current health-dependent limit. The run, reported every 20 ticks, clears both maps, which starts
 * the next window. Blocked events add to the totals and may send an admin alert keyed by the
 * chunk.
 */
package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;
import com.privetro.lag.diagnostics.ChunkKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;

/**
 * Rate-limits explosions and primed TNT per chunk. Counts reset every second;
 * anything past the limit is cancelled and, if configured, admins are alerted.
 */
public final class ExplosionGuardModule extends LagModule {

    private Scaled maxExplosions;
    private Scaled maxTntSpawns;
    private boolean alertAdmins = true;

    /**
     * Counters are one-element int arrays, so an increment changes the stored value in place
     * without putting a new boxed value back into the map.
     */
    private final Map<ChunkKey, int[]> explosionsThisSecond = new HashMap<>();
    private final Map<ChunkKey, int[]> tntThisSecond = new HashMap<>();

    private long explosionsBlocked;
    private long tntBlocked;

    public ExplosionGuardModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "explosion-guard";
    }

    @Override
    public String description() {
        return "Rate-limits explosions and primed TNT per chunk to contain dupers and cannon spam.";
    }

    @Override
    protected int intervalTicks() {
        return 20;
    }

    @Override
    protected void onLoad() {
        // Limits are Scaled so they can differ by health state; a limit read as Integer.MAX_VALUE
        // disables counting entirely.
        maxExplosions = Scaled.of(cfg(), "max-explosions-per-chunk-per-second", 0, 0, 12, 6);
        maxTntSpawns = Scaled.of(cfg(), "max-tnt-spawns-per-chunk-per-second", 0, 60, 25, 10);
        alertAdmins = cfg().getBoolean("alert-admins", true);
    }

    @Override
    protected void onStop() {
        // Clearing on stop means a restarted module begins with empty windows rather than leftover
        // counts.
        explosionsThisSecond.clear();
        tntThisSecond.clear();
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Explosions from entities and from blocks count against the same per-chunk limit.
        if (overExplosionLimit(event.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (overExplosionLimit(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawn(EntitySpawnEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof TNTPrimed)) {
            return;
        }
        // The limit is read on each spawn, so a change in health state applies right away within
        // the current window.
        int limit = maxTntSpawns.getIntOrUnlimited(health());
        if (limit == Integer.MAX_VALUE) {
            return;
        }
        ChunkKey key = ChunkKey.of(event.getLocation());
        int[] count = tntThisSecond.computeIfAbsent(key, k -> new int[1]);
        // The increment comes before the comparison, so with a limit of 10 the first ten spawns in
        // a window pass and the eleventh is cancelled; cancelled spawns still raise the count.
        if (++count[0] <= limit) {
            return;
        }
        event.setCancelled(true);
        tntBlocked++;
        countAction();
        if (alertAdmins) {
            // The alert key contains the chunk, so alerts for different chunks are sent under
            // separate keys.
            plugin.alerts().notifyAdmins("tnt-" + key,
                "&eTNT rate limited at &f" + key + "&e - over " + limit + " primed per second. Likely a duper or a cannon.");
        }
    }

    private boolean overExplosionLimit(Location at) {
        int limit = maxExplosions.getIntOrUnlimited(health());
        if (limit == Integer.MAX_VALUE) {
            return false;
        }
        ChunkKey key = ChunkKey.of(at);
        int[] count = explosionsThisSecond.computeIfAbsent(key, k -> new int[1]);
        // Same pattern as the TNT check: with a limit of 6, the seventh explosion in a chunk
        // within a window is refused.
        if (++count[0] <= limit) {
            return false;
        }
        explosionsBlocked++;
        countAction();
        if (alertAdmins) {
            plugin.alerts().notifyAdmins("explosion-" + key,
                "&eExplosions rate limited at &f" + key + "&e - over " + limit + " per second.");
        }
        // Only this method updates the explosion counters; the listeners just cancel the event
        // when it returns true.
        return true;
    }

    @Override
    protected void run() {
        // Windows are not aligned per chunk: every chunk's count resets together on each run.
        explosionsThisSecond.clear();
        tntThisSecond.clear();
    }

    @Override
    public void describe(List<String> lines) {
        HealthState state = health();
        int explosions = maxExplosions.getIntOrUnlimited(state);
        int tnt = maxTntSpawns.getIntOrUnlimited(state);
        lines.add("&7  limits: &f" + (explosions == Integer.MAX_VALUE ? "unlimited" : explosions + "/chunk/sec")
            + " &7explosions, &f" + (tnt == Integer.MAX_VALUE ? "unlimited" : tnt + "/chunk/sec") + " &7TNT");
        lines.add("&7  blocked: &f" + explosionsBlocked + " &7explosions, &f" + tntBlocked + " &7TNT");
    }
}
