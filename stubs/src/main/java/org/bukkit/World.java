/* Stand-in for the Paper server API (see README.md): the one world, where items are dropped. */
package org.bukkit;

import java.io.PrintStream;

import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final PrintStream out;

    public World(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        out.println("[" + name + "] drops " + item.getType() + " x" + item.getAmount());
    }
}
