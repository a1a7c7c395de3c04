/* Stand-in for a Paper server (none can be had here): a flat world whose chunks load on first touch. */
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.plugin.Plugin;

final class StandInWorld implements World {

    /** The ground: grass at this height, stone below, air above. */
    static final int GROUND = 64;

    private record Pos(int x, int y, int z) {
    }

    private final StandInServer server;
    private final String name;
    private final Map<Long, StandInChunk> chunks = new LinkedHashMap<>();
    private final Set<Long> generated = new HashSet<>();
    /** The entities saved with each unloaded chunk, back in the world when it loads again. */
    private final Map<Long, List<Entities.Base>> saved = new HashMap<>();
    private final Map<Pos, Material> blocks = new HashMap<>();
    /** Every entity in the loaded chunks, players too, in spawn order. */
    final List<Entities.Base> entities = new ArrayList<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(new Chunk[0]);
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /** Loads the chunk when it is not loaded yet, with the entities saved in it, firing ChunkLoadEvent. */
    @Override
    public StandInChunk getChunkAt(int x, int z) {
        long key = key(x, z);
        StandInChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new StandInChunk(x, z);
            chunks.put(key, chunk);
            for (Entities.Base entity : saved.getOrDefault(key, List.of())) {
                entity.valid = true;
                entities.add(entity);
            }
            saved.remove(key);
            server.getPluginManager().callEvent(new ChunkLoadEvent(chunk, generated.add(key)));
        }
        return chunk;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(x, y, z);
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities) {
            if (cls.isInstance(entity)) {
                out.add(cls.cast(entity));
            }
        }
        return out;
    }

    @Override
    public List<Player> getPlayers() {
        return getEntitiesByClass(Player.class).stream().toList();
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        int highest = GROUND;
        // Never returns less than GROUND, even where AIR has been set at or under that height, and
        // reads only placed blocks rather than scanning the column as Bukkit does.
        for (Map.Entry<Pos, Material> entry : blocks.entrySet()) {
            Pos pos = entry.getKey();
            if (pos.x == x && pos.z == z && entry.getValue() != Material.AIR && pos.y > highest) {
                highest = pos.y;
            }
        }
        return highest;
    }

    /** Puts an entity into the world, loading its chunk. */
    void add(Entities.Base entity) {
        entity.getLocation().getChunk();
        entity.valid = true;
        entities.add(entity);
    }

    void tickEntities() {
        for (Entities.Base entity : entities) {
            entity.ticksLived++;
        }
    }

    final class StandInChunk implements Chunk {

        private final int x;
        private final int z;
        private boolean loaded = true;

        StandInChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        private boolean holds(Entity entity) {
            Location at = entity.getLocation();
            return (at.getBlockX() >> 4) == x && (at.getBlockZ() >> 4) == z;
        }

        @Override
        public Entity[] getEntities() {
            if (!loaded) {
                return new Entity[0];
            }
            return entities.stream().filter(this::holds).toArray(Entity[]::new);
        }

        /** Refused while a player stands in it; otherwise saves the entities in it, firing EntitiesUnloadEvent, and drops it. */
        @Override
        public boolean unload(boolean save) {
            // The save argument is ignored: the chunk's entities are always kept and come back on
            // the next load, whereas Bukkit does not save the chunk when it is false.
            if (!loaded || entities.stream().anyMatch(e -> e instanceof Player && holds(e))) {
                return false;
            }
            List<Entities.Base> held = entities.stream().filter(this::holds).toList();
            server.getPluginManager().callEvent(new EntitiesUnloadEvent(this, new ArrayList<>(held)));
            loaded = false;
            chunks.remove(key(x, z));
            entities.removeAll(held);
            held.forEach(entity -> entity.valid = false);
            saved.put(key(x, z), held);
            return true;
        }

        @Override
        public boolean isForceLoaded() {
            // Always false in this stub, unlike Bukkit, where a force-loaded chunk reports true.
            return false;
        }

        @Override
        public Collection<Plugin> getPluginChunkTickets() {
            // Always empty in this stub, unlike Bukkit, which lists the plugins holding tickets on
            // the chunk.
            return List.of();
        }
    }

    final class StandInBlock implements Block {

        private final Pos pos;

        StandInBlock(int x, int y, int z) {
            this.pos = new Pos(x, y, z);
        }

        @Override
        public World getWorld() {
            return StandInWorld.this;
        }

        @Override
        public int getX() {
            return pos.x;
        }

        @Override
        public int getY() {
            return pos.y;
        }

        @Override
        public int getZ() {
            return pos.z;
        }

        @Override
        public Location getLocation() {
            return new Location(StandInWorld.this, pos.x, pos.y, pos.z);
        }

        @Override
        public Material getType() {
            Material placed = blocks.get(pos);
            if (placed != null) {
                return placed;
            }
            return pos.y > GROUND ? Material.AIR : pos.y == GROUND ? Material.GRASS_BLOCK : Material.STONE;
        }

        @Override
        public void setType(Material type) {
            getLocation().getChunk();
            blocks.put(pos, type);
        }
    }
}
