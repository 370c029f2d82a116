/* Stand-in for the Paper server API (see README.md): a click on a raw slot of a view: the top inventory's slots
 * first, then the player's own below. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final HumanEntity who;

    public InventoryClickEvent(InventoryView view, int rawSlot, HumanEntity who) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.who = who;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The inventory that the raw slot falls in, or null outside both. */
    public Inventory getClickedInventory() {
        int top = view.getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot >= top + view.getBottomInventory().getSize()) return null;
        return rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        if (clicked == null) return null;
        return clicked.getItem(clicked == view.getTopInventory() ? rawSlot : rawSlot - view.getTopInventory().getSize());
    }
}
