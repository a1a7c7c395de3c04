package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.ChunkSweeper;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.world.EntitiesUnloadEvent;

/**
 * Freezes the brains of mobs that nobody is near, and unfreezes them on approach.
 *
 * <p>A mob farther than {@code freeze-distance} from every player in its world has its
 * awareness switched off; it is switched back on once a player comes within range. Mobs
 * are never moved, only made unaware.
 *
 * <p>Mob types listed in {@code never-freeze} are ignored by this module entirely.
 */
public final class MobAiOptimizerModule extends LagModule {

    /**
     * Floor of 20 ticks applies even if the config asks for less, so a pass never runs more than
     * once per second.
     */
    private int interval = 40;
    private Scaled freezeDistance;
    private final Set<String> neverFreeze = new HashSet<>();

    /**
     * Holds only mobs this module switched off itself. Thawing and thawAll touch nothing outside
     * this set, so awareness turned off by anything else is left alone.
     */
    private final Set<UUID> frozen = new HashSet<>();
    private final ChunkSweeper sweeper = new ChunkSweeper();

    // The world's player list and its coordinates are read once and then reused for
    // every chunk in the world instead of being asked for again per chunk.
    private World cachedWorld;
    private double[] playerX = new double[0];
    private double[] playerY = new double[0];
    private double[] playerZ = new double[0];
    private int[] playerChunkX = new int[0];
    private int[] playerChunkZ = new int[0];

    public MobAiOptimizerModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "mob-ai";
    }

    @Override
    public String description() {
        return "Suspends pathfinding for mobs far from any player, and restores it on approach.";
    }

    @Override
    protected int intervalTicks() {
        return interval;
    }

    @Override
    protected void onLoad() {
        interval = Math.max(20, cfg().getInt("check-interval-ticks", 40));
        freezeDistance = Scaled.of(cfg(), "freeze-distance", 0d, 96d, 64d, 40d);

        neverFreeze.clear();
        for (String raw : cfg().getStringList("never-freeze")) {
            // Trimmed and upper-cased with Locale.ROOT so that config entries match the upper-case
            // enum names returned by getType().name().
            neverFreeze.add(raw.trim().toUpperCase(Locale.ROOT));
        }
        // Restarts the sweep, and forces the player cache to be rebuilt on the first visited
        // chunk.
        sweeper.reset();
        cachedWorld = null;
    }

    @Override
    protected void onStop() {
        thawAll();
    }

    @EventHandler
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        // A frozen mob is thawed before it is saved with its chunk: once unloaded it can no longer
        // be looked up, so it would otherwise stay unaware after it loads again.
        for (Entity entity : event.getEntities()) {
            if (entity instanceof Mob mob) {
                thaw(mob);
            }
        }
    }

    @Override
    protected void run() {
        HealthState state = health();

        if (freezeDistance.disabledAt(state)) {
            // Freezing is off at this health state, so everything frozen earlier is
            // released rather than staying frozen indefinitely.
            thawAll();
            return;
        }

        final double freezeBlocks = freezeDistance.get(state);
        final double freezeSquared = freezeBlocks * freezeBlocks;
        // Worked example: 40 blocks gives ceil(2.5) + 1 = 4 chunks. The extra chunk allows for the
        // player and the mob each sitting anywhere inside their own chunk, so the chunk test never
        // rules out a mob that is actually in range.
        final int freezeChunkReach = (int) Math.ceil(freezeBlocks / 16d) + 1;

        // Players move between passes, so the cached positions are discarded and re-read on each
        // run.
        cachedWorld = null;

        ChunkSweeper.Result result = sweeper.sweep(
            plugin.getServer().getWorlds(),
            plugin.sweepBudgetNanos(),
            plugin.maxChunksPerPass(),
            chunk -> visit(chunk, freezeSquared, freezeChunkReach));

        // Pruning runs once per full sweep of all chunks rather than on every slice.
        if (result.cycleCompleted()) {
            pruneDeadEntries();
        }
    }

    private void visit(Chunk chunk, double freezeSquared, int freezeChunkReach) {
        World world = chunk.getWorld();
        // The cache is rebuilt whenever a chunk's world differs from the last cached world.
        if (world != cachedWorld) {
            cachePlayers(world);
        }

        // If nobody is in this world, every mob in it gets frozen.
        if (playerX.length == 0) {
            freezeAll(chunk);
            return;
        }

        // The whole chunk is decided at once rather than per entity: if nobody is
        // within freeze range of anywhere in it, every mob in it freezes, and any
        // per-entity distance maths would just be proving something already known.
        boolean chunkNearPlayer = false;
        // Chebyshev distance in chunk units. This is cheap and deliberately generous, so it can
        // only send a chunk on to the exact per-mob check. It never wrongly freezes a whole chunk.
        for (int i = 0; i < playerChunkX.length && !chunkNearPlayer; i++) {
            int dx = Math.abs(chunk.getX() - playerChunkX[i]);
            int dz = Math.abs(chunk.getZ() - playerChunkZ[i]);
            chunkNearPlayer = Math.max(dx, dz) <= freezeChunkReach;
        }

        if (!chunkNearPlayer) {
            freezeAll(chunk);
            return;
        }

        // The chunk is within reach, but a player could still be far enough away that
        // this particular mob should sleep. Only now is per-entity distance worth
        // paying for - and the result is a simple boolean, no sqrt needed.
        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Mob mob) || !mob.isValid()) {
                continue;
            }
            if (neverFreeze.contains(mob.getType().name())) {
                continue;
            }

            Location at = mob.getLocation();
            boolean nearPlayer = false;
            for (int i = 0; i < playerX.length && !nearPlayer; i++) {
                double dx = at.getX() - playerX[i];
                double dy = at.getY() - playerY[i];
                double dz = at.getZ() - playerZ[i];
                // Vertical distance counts too, so a mob far enough above or below a player
                // freezes even if it is directly overhead or underneath.
                nearPlayer = dx * dx + dy * dy + dz * dz <= freezeSquared;
            }

            if (nearPlayer) {
                thaw(mob);
            } else {
                freeze(mob);
            }
        }
    }

    private void freezeAll(Chunk chunk) {
        // Nobody near this chunk at all - no need to measure anything per entity.
        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Mob mob) || !mob.isValid()) {
                continue;
            }
            if (neverFreeze.contains(mob.getType().name())) {
                continue;
            }
            freeze(mob);
        }
    }

    private void freeze(Mob mob) {
        UUID id = mob.getUniqueId();
        // Mobs that are already unaware are not recorded, so this module never turns them back on.
        // countAction counts only new freezes.
        if (frozen.contains(id) || !mob.isAware()) {
            return;
        }
        mob.setAware(false);
        frozen.add(id);
        countAction();
    }

    private void thaw(Mob mob) {
        // Only mobs this module froze are made aware again.
        if (frozen.remove(mob.getUniqueId())) {
            mob.setAware(true);
        }
    }

    private void cachePlayers(World world) {
        cachedWorld = world;
        List<Player> players = world.getPlayers();
        int count = players.size();

        playerX = new double[count];
        playerY = new double[count];
        playerZ = new double[count];
        playerChunkX = new int[count];
        playerChunkZ = new int[count];

        for (int i = 0; i < count; i++) {
            Location at = players.get(i).getLocation();
            playerX[i] = at.getX();
            playerY[i] = at.getY();
            playerZ[i] = at.getZ();
            // An arithmetic shift floors negative coordinates correctly: block -1 maps to chunk
            // -1, not to chunk 0.
            playerChunkX[i] = at.getBlockX() >> 4;
            playerChunkZ[i] = at.getBlockZ() >> 4;
        }
    }

    private void pruneDeadEntries() {
        // A frozen entity can be removed entirely while frozen (killed or despawned).
        // Without this the frozen set would only ever grow.
        Iterator<UUID> it = frozen.iterator();
        while (it.hasNext()) {
            Entity entity = Bukkit.getEntity(it.next());
            // Entries whose entity can no longer be looked up, or is no longer valid, are dropped.
            if (entity == null || !entity.isValid()) {
                it.remove();
            }
        }
    }

    private void thawAll() {
        if (frozen.isEmpty()) {
            return;
        }
        for (UUID id : frozen) {
            Entity entity = Bukkit.getEntity(id);
            if (entity instanceof Mob mob && mob.isValid()) {
                mob.setAware(true);
            }
        }
        // Cleared even for ids that could not be resolved, so the set is empty afterwards.
        frozen.clear();
    }

    public int frozenCount() {
        return frozen.size();
    }

    @Override
    public void describe(List<String> lines) {
        HealthState state = health();
        String range = freezeDistance.disabledAt(state)
            ? "off at this state"
            : freezeDistance.getInt(state) + " blocks";
        lines.add("&7  freeze beyond: &f" + range
            + "&7, currently frozen: &f" + frozen.size()
            + " &8(" + sweeper.summary() + ")");
    }
}
