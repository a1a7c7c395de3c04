/*
 * Cancels spawner spawns when no player is within a scaled range of the spawn point, or when the
 * spawn chunk already holds at least a scaled number of living non-player entities. Every spawn
 * with a world is recorded in diagnostics before either check, and each block adds to a running
 * total shown by describe().
 */
package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;
import com.privetro.lag.diagnostics.ChunkKey;
import com.privetro.lag.diagnostics.LagDiagnostics;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.SpawnerSpawnEvent;

/**
 * Puts limits on spawner output.
 *
 * <p>Limits cancel the spawn at the source: a spawn is blocked when no player is close enough or
 * when the chunk already holds {@code max-mobs-in-chunk} mobs, without removing existing entities.
 */
public final class SpawnerGuardModule extends LagModule {

    private Scaled requirePlayerWithin;
    private Scaled maxMobsInChunk;
    private long blockedTotal;

    public SpawnerGuardModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "spawner-guard";
    }

    @Override
    public String description() {
        return "Blocks spawner output when no player is nearby or the chunk is already full.";
    }

    @Override
    protected void onLoad() {
        requirePlayerWithin = Scaled.of(cfg(), "require-player-within", 0, 0, 48, 32);
        maxMobsInChunk = Scaled.of(cfg(), "max-mobs-in-chunk", 64, 48, 24, 12);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        Location loc = event.getLocation();
        // A spawn location without a world cannot be keyed to a chunk or searched for players, so
        // it is skipped before diagnostics.
        if (loc.getWorld() == null) return;
        ChunkKey chunk = ChunkKey.of(loc);
        plugin.diagnostics().record(chunk, LagDiagnostics.Metric.SPAWNER);

        HealthState state = health();
        // The player-distance check runs first, unless the scaled setting reports disabled at the
        // current health state. A spawn blocked here never reaches the mob count.
        if (!requirePlayerWithin.disabledAt(state)
                && !playerNearby(loc, requirePlayerWithin.get(state))) {
            event.setCancelled(true);
            blockedTotal++;
            countAction();
            return;
        }

        int cap = maxMobsInChunk.getIntOrUnlimited(state);
        // The >= means a cap of 12 allows spawns while there are 0..11 mobs and blocks once 12 are
        // present. The count does not include the mob being spawned.
        if (cap != Integer.MAX_VALUE && countMobs(loc) >= cap) {
            event.setCancelled(true);
            blockedTotal++;
            countAction();
        }
    }

    private boolean playerNearby(Location loc, double range) {
        // Compares squared distances to avoid a square root: a range of 32 becomes 1024. Only
        // players in the spawn's own world are checked.
        double rangeSq = range * range;
        for (Player player : loc.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(loc) <= rangeSq) return true;
        }
        return false;
    }

    /** Counts only living, non-player entities in the chunk. */
    private int countMobs(Location loc) {
        int count = 0;
        for (Entity e : loc.getChunk().getEntities()) {
            // Players are living entities, so they are excluded explicitly. Armour stands and
            // other LivingEntity types still count.
            if (e instanceof LivingEntity && !(e instanceof Player)) count++;
        }
        return count;
    }

    @Override
    public void describe(List<String> lines) {
        HealthState state = health();
        String player = requirePlayerWithin.disabledAt(state) ? "any distance"
                : "within " + requirePlayerWithin.getInt(state) + " blocks";
        // Uses getInt, not getIntOrUnlimited, so the displayed cap is whatever Scaled returns for
        // this state.
        int cap = maxMobsInChunk.getInt(state);
        lines.add("&7  needs a player &f" + player + "&7, chunk cap &f" + cap
                + "&7, blocked: &f" + blockedTotal);
    }
}
