/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    Location getLocation();

    /** Copies this entity's position into {@code loc} and returns it. */
    Location getLocation(Location loc);

    boolean teleport(Location location);

    World getWorld();

    EntityType getType();

    UUID getUniqueId();

    int getTicksLived();

    void setTicksLived(int value);

    boolean isValid();

    boolean isDead();

    void remove();

    String getCustomName();

    void setCustomName(String name);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    Entity getVehicle();

    boolean isPersistent();

    void setPersistent(boolean persistent);
}
