/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {

    String getName();

    Chunk[] getLoadedChunks();

    Chunk getChunkAt(int x, int z);

    Block getBlockAt(int x, int y, int z);

    List<Entity> getEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    List<Player> getPlayers();

    int getHighestBlockYAt(int x, int z);
}
