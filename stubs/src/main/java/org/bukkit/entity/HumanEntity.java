/* Stand-in for the Paper server API (see README.md): someone who can have a view open. */
package org.bukkit.entity;

import org.bukkit.inventory.InventoryView;

public interface HumanEntity {
    InventoryView getOpenInventory();
}
