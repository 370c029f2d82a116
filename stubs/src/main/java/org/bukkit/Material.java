/* Stand-in for the Paper server API (see README.md): the item types that the plug-in names, air, and a few items to stake. */
package org.bukkit;

public enum Material {
    AIR, PLAYER_HEAD, ARROW, BARRIER, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    STONE, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, DIAMOND_SWORD, NETHERITE_INGOT;

    public boolean isAir() {
        return this == AIR;
    }
}
