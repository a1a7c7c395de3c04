package com.privetro.lag.diagnostics;

import org.bukkit.Chunk;
import org.bukkit.Location;

/**
 * Names one chunk by world and chunk coordinates, without holding the chunk itself, so it can key
 * maps that outlive the chunk being loaded.
 */
public record ChunkKey(String world, int x, int z) {

    public static ChunkKey of(Chunk chunk) {
        return new ChunkKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
    }

    /** A block's chunk is its block X and Z shifted right by 4, which floors negative ones too. */
    public static ChunkKey of(Location location) {
        return new ChunkKey(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** Block X of the middle of the chunk. */
    public int centreX() {
        return (x << 4) + 8;
    }

    /** Block Z of the middle of the chunk. */
    public int centreZ() {
        return (z << 4) + 8;
    }

    @Override
    public String toString() {
        return world + " [" + x + ", " + z + "]";
    }
}
