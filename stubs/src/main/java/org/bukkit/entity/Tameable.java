/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit.entity;

public interface Tameable extends Animals {

    boolean isTamed();

    void setTamed(boolean tame);
}
