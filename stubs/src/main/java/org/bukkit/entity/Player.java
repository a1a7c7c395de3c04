/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit.entity;

public interface Player extends LivingEntity {

    boolean isOp();

    /** Paper: the player's latency in milliseconds. */
    int getPing();

    /** Paper: per-player view distance. */
    int getViewDistance();

    void setViewDistance(int viewDistance);

    /** Paper: per-player simulation distance. */
    int getSimulationDistance();

    void setSimulationDistance(int simulationDistance);
}
