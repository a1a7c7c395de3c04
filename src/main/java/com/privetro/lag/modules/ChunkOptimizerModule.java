/*
 * Unloads loaded chunks that are farther than a health-dependent chunk distance from every player
 * in their world. A load listener stamps each chunk's load time in loadedAt, and the periodic run
 * first expires old stamps. It then walks each non-ignored world that has players and unloads
 * chunks that are not force-loaded, hold no plugin tickets, are not too freshly loaded and lie
 * outside the distance. A per-sweep budget shared across all worlds caps the unloads, and the
 * counts from each sweep feed describe.
 */
package com.privetro.lag.modules;

import com.privetro.lag.LunarLag;
import com.privetro.lag.core.HealthState;
import com.privetro.lag.core.LagModule;
import com.privetro.lag.core.Scaled;
import com.privetro.lag.diagnostics.ChunkKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.world.ChunkLoadEvent;

/**
 * Unloads chunks that stay loaded with no player within the configured distance.
 *
 * <p>Never touches a chunk that is force-loaded or holds a plugin ticket, and
 * leaves chunks alone until they have been loaded for a minimum number of seconds.
 * Worlds without any players are skipped.
 */
public final class ChunkOptimizerModule extends LagModule {

    /**
     * Tick interval reported through intervalTicks; onLoad replaces it with the configured value,
     * floored at 40.
     */
    private int interval = 200;
    private Scaled unloadDistance;
    private int maxUnloadsPerSweep = 40;
    private boolean saveOnUnload = true;
    private int minimumLoadedSeconds = 30;
    private final Set<String> ignoredWorlds = new HashSet<>();

    /** When each chunk was last seen loaded, as observed by our own events. */
    private final Map<ChunkKey, Long> loadedAt = new HashMap<>();

    /**
     * Running total of successful unloads, and the count from the most recent sweep; both are only
     * reported by describe.
     */
    private long unloadedTotal;
    private int unloadedLastSweep;

    public ChunkOptimizerModule(LunarLag plugin) {
        super(plugin);
    }

    @Override
    public String id() {
        return "chunk-optimizer";
    }

    @Override
    public String description() {
        return "Unloads chunks left resident with no player nearby, skipping ticketed ones.";
    }

    @Override
    protected int intervalTicks() {
        return interval;
    }

    @Override
    protected void onLoad() {
        // The floor keeps sweeps from running too often: a configured 20 becomes 40, while 300
        // stays 300.
        interval = Math.max(40, cfg().getInt("check-interval-ticks", 200));
        unloadDistance = Scaled.of(cfg(), "unload-distance-chunks", 0, 0, 12, 8);
        maxUnloadsPerSweep = Math.max(1, cfg().getInt("max-unloads-per-sweep", 40));
        saveOnUnload = cfg().getBoolean("save-on-unload", true);
        minimumLoadedSeconds = Math.max(0, cfg().getInt("minimum-loaded-seconds", 30));

        ignoredWorlds.clear();
        for (String raw : cfg().getStringList("ignored-worlds")) {
            // Names are trimmed and lowercased here, and run lowercases each world name before the
            // lookup, so " World_Nether " in config matches a world named "world_nether".
            ignoredWorlds.add(raw.trim().toLowerCase(Locale.ROOT));
        }
    }

    @Override
    protected void onStop() {
        loadedAt.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        // Stamps the chunk with wall-clock milliseconds; a reload of the same chunk overwrites the
        // earlier stamp, so the minimum age counts from the latest load.
        loadedAt.put(ChunkKey.of(event.getChunk()), System.currentTimeMillis());
    }

    @Override
    protected void run() {
        // Stale stamps are dropped before the disabled check, so the map is pruned even while
        // unloading is off.
        expireLoadTimes();

        HealthState state = health();
        // When the distance is disabled for the current health state nothing is unloaded, and the
        // last-sweep count is zeroed so describe does not show an older sweep's figure.
        if (unloadDistance.disabledAt(state)) {
            unloadedLastSweep = 0;
            return;
        }
        int limit = unloadDistance.getInt(state);
        // One budget covers every world; once it reaches zero, both the world loop and the chunk
        // loop stop, so later worlds in the list may get no unloads that sweep.
        int budget = maxUnloadsPerSweep;
        int unloaded = 0;
        long now = System.currentTimeMillis();

        for (World world : plugin.getServer().getWorlds()) {
            if (budget <= 0) {
                break;
            }
            if (ignoredWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            List<Player> players = world.getPlayers();
            if (players.isEmpty()) {
                //worlds without players are left alone
                continue;
            }

            // Player chunk coordinates are gathered once per world, so the distance test for every
            // loaded chunk reuses them instead of querying each player again.
            int[] xs = new int[players.size()];
            int[] zs = new int[players.size()];
            for (int i = 0; i < players.size(); i++) {
                Chunk home = players.get(i).getLocation().getChunk();
                xs[i] = home.getX();
                zs[i] = home.getZ();
            }

            for (Chunk chunk : world.getLoadedChunks()) {
                if (budget <= 0) {
                    break;
                }
                if (!isSafeToUnload(chunk, now)) {
                    continue;
                }
                if (nearAnyPlayer(chunk, xs, zs, limit)) {
                    continue;
                }
                // Only a successful unload drops the stamp and spends budget; a refused unload
                // leaves the chunk's stamp in place.
                if (chunk.unload(saveOnUnload)) {
                    loadedAt.remove(ChunkKey.of(chunk));
                    unloaded++;
                    budget--;
                }
            }
        }

        unloadedLastSweep = unloaded;
        unloadedTotal += unloaded;
        countActions(unloaded);
    }

    private boolean isSafeToUnload(Chunk chunk, long now) {
        // Force-loaded or ticketed chunks are refused before the age check is even made.
        if (chunk.isForceLoaded() || !chunk.getPluginChunkTickets().isEmpty()) {
            //something else wants this chunk alive, and it has the right to say so
            return false;
        }
        if (minimumLoadedSeconds > 0) {
            // A chunk with no stamp (loaded before this module saw it, or whose stamp expired)
            // passes the age check and counts as old enough.
            Long loadedSince = loadedAt.get(ChunkKey.of(chunk));
            if (loadedSince != null && now - loadedSince < minimumLoadedSeconds * 1000L) {
                return false;
            }
        }
        return true;
    }

    private static boolean nearAnyPlayer(Chunk chunk, int[] xs, int[] zs, int limit) {
        for (int i = 0; i < xs.length; i++) {
            // Distance is the larger of the X and Z gaps, so the area kept loaded is a square.
            // With the chunk at (5,3), a player at (2,7) and limit 4, the gaps are 3 and 4, the
            // max is 4 ≤ 4, and the chunk is kept.
            if (Math.max(Math.abs(chunk.getX() - xs[i]), Math.abs(chunk.getZ() - zs[i])) <= limit) {
                return true;
            }
        }
        return false;
    }

    private void expireLoadTimes() {
        // Stamps are kept four times the minimum age, but never less than a minute: 30 s gives a
        // 120 000 ms window, and 10 s gives 40 000 ms, which is raised to 60 000 ms.
        long cutoff = System.currentTimeMillis() - Math.max(60_000L, minimumLoadedSeconds * 4_000L);
        loadedAt.entrySet().removeIf(entry -> entry.getValue() < cutoff);
    }

    /**
     * Sums the loaded chunks across all server worlds, ignored worlds included.
     */
    public int loadedChunkCount() {
        int total = 0;
        for (World world : plugin.getServer().getWorlds()) {
            total += world.getLoadedChunks().length;
        }
        return total;
    }

    @Override
    public void describe(List<String> lines) {
        HealthState state = health();
        // The same health state serves both the disabled check and the distance, so the line
        // cannot mix two states.
        String limit = unloadDistance.disabledAt(state)
            ? "off at this state"
            : "beyond " + unloadDistance.getInt(state) + " chunks";
        lines.add("&7  unloading: &f" + limit + "&7, last sweep &f" + unloadedLastSweep
            + "&7, total &f" + unloadedTotal);
    }
}
