/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class SpawnerSpawnEvent extends EntitySpawnEvent {

    public SpawnerSpawnEvent(Entity spawnee) {
        super(spawnee);
    }
}
