/* Stand-in for the Paper server API (no registry here serves it): only what LunarLag calls, under the real names. */
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, PILLAGER, VILLAGER, IRON_GOLEM,
    COW, PIG, SHEEP, CHICKEN, WOLF, CAT, HORSE,
    ITEM, EXPERIENCE_ORB, ARROW, SNOWBALL, FALLING_BLOCK, MINECART, BOAT,
    ITEM_FRAME, PAINTING, ARMOR_STAND, ITEM_DISPLAY, TEXT_DISPLAY, TNT, PLAYER
}
