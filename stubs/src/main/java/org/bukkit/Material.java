/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, SAND, GRAVEL,
    REDSTONE_WIRE, REDSTONE_BLOCK, REPEATER, COMPARATOR, OBSERVER, REDSTONE_TORCH, REDSTONE_WALL_TORCH, LEVER,
    PISTON, STICKY_PISTON, HOPPER, CHEST, SPAWNER, TNT,
    DIAMOND, IRON_INGOT, ROTTEN_FLESH, BONE, ARROW, WHEAT, SHULKER_BOX,
    ENDER_PEARL(16), EGG(16), DIAMOND_SWORD(1), NETHERITE_SWORD(1), DIAMOND_PICKAXE(1), ELYTRA(1), TOTEM_OF_UNDYING(1);

    private final int maxStack;

    Material() {
        this(64);
    }

    Material(int maxStack) {
        this.maxStack = maxStack;
    }

    public int getMaxStackSize() {
        return maxStack;
    }
}
