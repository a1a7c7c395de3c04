/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit.inventory;

import org.bukkit.Location;

public interface Inventory {

    /** Where the block or entity holding this inventory is, or null when it has no place. */
    Location getLocation();
}
