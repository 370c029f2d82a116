/* Stand-in for the Paper server API (see README.md): a titled row of item slots and the players viewing it. */
package org.bukkit.inventory;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory {
    final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public List<HumanEntity> getViewers() {
        return viewers;
    }

    /** Puts each stack in the first empty slot; hands back, by argument index, what found no room. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int slot = 0;
            while (slot < items.length && items[slot] != null) slot++;
            if (slot < items.length) items[slot] = stacks[i];
            else left.put(i, stacks[i]);
        }
        return left;
    }

    /** Prints one line for each non-empty slot. */
    public void print(PrintStream out) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null && !items[slot].getType().isAir()) out.println("  " + slot + ": " + items[slot]);
        }
    }
}
