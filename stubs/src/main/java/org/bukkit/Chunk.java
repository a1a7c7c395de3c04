/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    Entity[] getEntities();

    boolean unload(boolean save);

    boolean isForceLoaded();

    Collection<Plugin> getPluginChunkTickets();
}
