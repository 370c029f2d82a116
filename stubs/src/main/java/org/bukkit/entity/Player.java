/* Stand-in for the Paper server API (see README.md): an online player. Ops hold every permission, others none.
 * Messages and views are printed as the console shows them. */
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class Player extends OfflinePlayer implements HumanEntity, CommandSender {
    private final World world;
    private final PrintStream out;
    private final PlayerInventory inventory = new PlayerInventory();
    private final InventoryView ownView = new InventoryView(new Inventory(5, "Crafting"), inventory);
    private InventoryView view = ownView;
    private boolean op;
    private Player killer;

    public Player(UUID id, String name, World world, PrintStream out) {
        super(id, name);
        this.world = world;
        this.out = out;
    }

    public void setOp(boolean value) {
        op = value;
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + getName() + "] " + message);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world);
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player player) {
        killer = player;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    public void openInventory(Inventory top) {
        view.getTopInventory().getViewers().remove(this);
        view = new InventoryView(top, inventory);
        top.getViewers().add(this);
        out.println("[" + getName() + "] opens \"" + view.getTitle() + "\"");
        top.print(out);
    }

    /** Goes back to the player's own view. */
    public void closeInventory() {
        // Neither this method nor openInventory fires any event; they only move the viewer and
        // print. In Paper, closing a view, or replacing it with a new one, fires
        // InventoryCloseEvent.
        if (view == ownView) return;
        view.getTopInventory().getViewers().remove(this);
        view = ownView;
        out.println("[" + getName() + "] closes the view");
    }
}
