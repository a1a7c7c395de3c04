/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    List<World> getWorlds();

    World getWorld(String name);

    Entity getEntity(UUID uuid);

    int getViewDistance();

    int getSimulationDistance();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    Logger getLogger();

    /** Paper: ticks per second over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    /** Paper: mean duration of the recent ticks, in milliseconds. */
    double getAverageTickTime();
}
