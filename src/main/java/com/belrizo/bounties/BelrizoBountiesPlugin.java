/*
 * Runs a server plugin in which players pledge the item in their main hand as a bounty on another
 * player, and killing that player pays every pledged stack to the killer. Pledges live in two
 * structures kept in step: a per-target map of contributor stacks, and a per-contributor list of
 * records that /cancelbounty uses to hand items back. Players browse and place bounties through
 * three chest menus, and the click handler tells them apart only by inventory title. Admins can
 * strip a bounty or toggle a blacklist. Every change takes a YAML snapshot that a delayed async
 * task writes, data loads on enable, and a last synchronous write runs on disable.
 */
package com.belrizo.bounties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class BelrizoBountiesPlugin extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Head slots per page: the 45-slot menus keep slots 0-35 for heads and use slots 36-44 as the
     * control row, and the select menu is capped at this count as well.
     */
    private static final int PAGE_SIZE = 36;
    /**
     * The click, drag and move handlers recognise menus by this prefix, and openMain appends "
     * (page/10)", which parsePage reads back to know the current page.
     */
    private static final String MAIN_TITLE = "§8Bounties";

    private static final String ITEMS_TITLE = "§8Bounty: ";
    private static final String SELECT_TITLE = "§8Choose Bounty Target";

    /**
     * Target UUID mapped to contributor UUID mapped to the stacks that contributor pledged.
     * Guarded by dataLock, and each inner list is also locked while it is iterated.
     */
    private final Map<UUID, Map<UUID, List<ItemStack>>> bounties = new HashMap<>();

    /**
     * Players in this set cannot use the bounty commands, and no one can place a bounty on them.
     */
    private final Set<UUID> bountyBlacklist = new HashSet<>();
    /**
     * Index by contributor: each record holds the target and its own copy of a pledged stack.
     * Adding, claiming, admin removal and loading all update it together with bounties, so cancel
     * never returns stacks that are already gone.
     */
    private final Map<UUID, List<Contribution>> contributions = new HashMap<>();
    /**
     * One head item per target, cloned on every use and given fresh lore, so each skull's meta is
     * built only once.
     */
    private final Map<UUID, ItemStack> headCache = new HashMap<>();
    /**
     * UUIDs with an operation in progress. Set.add returns false if the UUID is already present,
     * which makes a repeated call return early. The death handler keys this on the victim, not the
     * killer.
     */
    private final Set<UUID> busy = new HashSet<>();
    private final Object dataLock = new Object();
    /**
     * True while a delayed write is scheduled, so bursts of changes share one write.
     */
    private final AtomicBoolean saveQueued = new AtomicBoolean(false);
    /**
     * Newest snapshot text. Volatile because the async write task reads it from another thread.
     */
    private volatile String pendingYaml;
    private File dataFile;

    private record Contribution(UUID target, UUID contributor, ItemStack item) {}

    @Override
    public void onEnable() {
        // Must be set before loadData and before anything can call requestSave or onDisable.
        dataFile = new File(getDataFolder(), "bounties.yml");

        if (!getDataFolder().exists() && !getDataFolder().mkdirs()) {
            getLogger().warning("Could not create plugin data folder.");
        }

        // Data loads before events and commands are registered, so no handler can run against an
        // empty state.
        loadData();
        getServer().getPluginManager().registerEvents(this, this);

        // Throws if a command is not declared in the plugin descriptor, and that fails the enable.
        Objects.requireNonNull(getCommand("bounty")).setExecutor(this);
        Objects.requireNonNull(getCommand("addbounty")).setExecutor(this);
        Objects.requireNonNull(getCommand("cancelbounty")).setExecutor(this);
        Objects.requireNonNull(getCommand("removebounty")).setExecutor(this);
        Objects.requireNonNull(getCommand("bountyblacklist")).setExecutor(this);

        getLogger().info("BelrizoBounties 1.5.3 enabled for Paper 26.1.2.");
    }

    @Override
    public void onDisable() {
        // Writes on the calling thread instead of scheduling, so the final state reaches disk
        // without relying on the delayed task.
        String snapshot = createYamlSnapshot();
        if (snapshot != null) {
            try {
                Files.writeString(dataFile.toPath(), snapshot);
            } catch (IOException ex) {
                getLogger().log(Level.SEVERE, "Could not save bounties.yml on shutdown.", ex);
            }
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Branches on the registered command name, not the typed label, so aliases behave the
        // same.
        String name = command.getName().toLowerCase(Locale.ROOT);

        // Admin commands need a player sender with bounties.admin and skip the blacklist check, so
        // a blacklisted admin can still use them.
        if (name.equals("removebounty") || name.equals("bountyblacklist")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage("§cPlayers only.");
                return true;
            }
            if (!p.hasPermission("bounties.admin")) {
                p.sendMessage("§cYou do not have permission to use this command.");
                return true;
            }
            // Catches Throwable so that any failure is logged and reported to the admin instead of
            // reaching the command dispatcher.
            try {
                if (name.equals("removebounty")) removeBountyCommand(p, args);
                else bountyBlacklistCommand(p, args);
            } catch (Throwable t) {
                getLogger().log(Level.SEVERE, "Admin command error for /" + command.getName(), t);
                p.sendMessage("§cSomething went wrong. Check the server console.");
            }
            return true;
        }
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }

        try {
            if (isBountyCommand(name) && isBlacklisted(p.getUniqueId())) {
                p.sendMessage("§cYour Blacklisted From The Bounty commands.");
                return true;
            }

            return switch (name) {
                case "bounty" -> { openMain(p, 0); yield true; }
                case "addbounty" -> { addBountyCommand(p, args); yield true; }
                case "cancelbounty" -> { cancel(p); yield true; }
                // Returning false makes Bukkit show the command's usage text.
                default -> false;
            };
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "Command error for /" + command.getName(), t);
            p.sendMessage("§cSomething went wrong. Check the server console.");
            return true;
        }
    }

    private boolean isBountyCommand(String name) {
        return name.equals("bounty") || name.equals("addbounty") || name.equals("cancelbounty");
    }

    private boolean isBlacklisted(UUID uuid) {
        synchronized (dataLock) {
            return bountyBlacklist.contains(uuid);
        }
    }

    /**
     * Resolves the name through the offline-player lookup, so the target does not need to be
     * online.
     */
    private void removeBountyCommand(Player admin, String[] args) {
        if (args.length != 1) {
            admin.sendMessage("§cUsage: /removebounty <player>");
            return;
        }

        UUID targetId = Bukkit.getOfflinePlayer(args[0]).getUniqueId();

        // A quick check for the message. The removal below checks again under the lock because the
        // bounty could vanish in between.
        if (!hasItems(targetId)) {
            admin.sendMessage("§eThat player has no active bounty.");
            return;
        }

        // Keyed on the admin, so a repeated invocation by the same admin is dropped while one is
        // in progress.
        if (!busy.add(admin.getUniqueId())) return;
        try {
            List<ItemStack> payout = new ArrayList<>();

            synchronized (dataLock) {
                // Detaches the whole target at once, clones its stacks while the lock is held, and
                // hands them out after the lock is released.
                Map<UUID, List<ItemStack>> map = bounties.remove(targetId);
                if (map == null) {
                    admin.sendMessage("§eThat player has no active bounty.");
                    return;
                }

                for (List<ItemStack> list : map.values()) {
                    if (list == null) continue;
                    synchronized (list) {
                        for (ItemStack item : list) payout.add(item.clone());
                    }
                }

                // Removes contribution records that point at this target, so a later /cancelbounty
                // cannot give the same stacks back again.
                contributions.values().forEach(list -> list.removeIf(c -> c.target().equals(targetId)));
                headCache.remove(targetId);
            }

            requestSave();

            for (ItemStack item : payout) {
                // addItem returns whatever did not fit, and those leftovers are dropped at the
                // admin's feet.
                Map<Integer, ItemStack> left = admin.getInventory().addItem(item);
                left.values().forEach(i -> admin.getWorld().dropItemNaturally(admin.getLocation(), i));
            }

            // The count is stacks, not items: one stack of 64 arrows counts as 1.
            admin.sendMessage("§aRemoved the bounty from §f" + safeName(targetId)
                    + "§a and returned §f" + payout.size() + " §aitem stack(s) to you.");
        } finally {
            busy.remove(admin.getUniqueId());
        }
    }

    /**
     * Toggles membership: a listed UUID is removed, anyone else is added.
     */
    private void bountyBlacklistCommand(Player admin, String[] args) {
        if (args.length != 1) {
            admin.sendMessage("§cUsage: /bountyblacklist <player>");
            return;
        }

        UUID id = Bukkit.getOfflinePlayer(args[0]).getUniqueId();
        boolean nowBlacklisted;

        synchronized (dataLock) {
            if (bountyBlacklist.contains(id)) {
                bountyBlacklist.remove(id);
                nowBlacklisted = false;
            } else {
                bountyBlacklist.add(id);
                nowBlacklisted = true;
            }
        }

        requestSave();

        if (nowBlacklisted) admin.sendMessage("§c" + safeName(id) + " is now blacklisted from all bounty commands.");
        else admin.sendMessage("§a" + safeName(id) + " was removed from the bounty blacklist.");
    }

    // Coalesces saves: the latest snapshot is written asynchronously after a short delay.
    private void requestSave() {
        // Snapshots on every call, so pendingYaml always holds the latest state even when a write
        // is already queued.
        pendingYaml = createYamlSnapshot();

        // Only the first caller schedules the write. Later calls only refresh pendingYaml, which
        // the task reads when it runs.
        if (!saveQueued.compareAndSet(false, true)) return;

        // 40 ticks is about two seconds at 20 ticks per second, and the file write happens off the
        // main thread.
        Bukkit.getScheduler().runTaskLaterAsynchronously(this, () -> {
            String text = pendingYaml;
            try {
                if (text != null) {
                    try {
                        Files.writeString(dataFile.toPath(), text);
                    } catch (IOException ex) {
                        getLogger().log(Level.SEVERE, "Could not save bounties.yml.", ex);
                    }
                }
            } finally {
                // The flag is cleared in finally so a failed write cannot block future saves. If a
                // request came in during the write, it only updated pendingYaml, and the mismatch
                // here schedules one more write.
                saveQueued.set(false);
                if (!Objects.equals(text, pendingYaml)) requestSave();
            }
        }, 40L);
    }

    /**
     * Layout: bounties.<target> is a list of {contributor, item} maps with one entry per stack,
     * and blacklist.<uuid> is true.
     */
    private String createYamlSnapshot() {
        YamlConfiguration y = new YamlConfiguration();

        synchronized (dataLock) {
            for (Map.Entry<UUID, Map<UUID, List<ItemStack>>> target : bounties.entrySet()) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (Map.Entry<UUID, List<ItemStack>> contributor : target.getValue().entrySet()) {
                    synchronized (contributor.getValue()) {
                        for (ItemStack item : contributor.getValue()) {
                            Map<String, Object> entry = new LinkedHashMap<>();
                            entry.put("contributor", contributor.getKey().toString());
                            entry.put("item", item.clone());
                            entries.add(entry);
                        }
                    }
                }
                // Targets with no stacks are left out, so a reload does not create empty bounties.
                if (!entries.isEmpty()) y.set("bounties." + target.getKey(), entries);
            }
        }

        synchronized (dataLock) {
            for (UUID id : bountyBlacklist) y.set("blacklist." + id, true);
        }

        return y.saveToString();
    }

    /**
     * Needs the exact name of an online player. The held item is taken only by addHeld.
     */
    private void addBountyCommand(Player p, String[] args) {
        if (args.length != 1) {
            p.sendMessage("§cUsage: /addbounty <player>");
            return;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            p.sendMessage("§cThat player must be online.");
            return;
        }

        addHeld(p, target.getUniqueId());
    }

    /**
     * Checks both the giver and the target against the blacklist, and rejects air or a zero amount
     * before touching the inventory.
     */
    private void addHeld(Player p, UUID target) {
        if (isBlacklisted(p.getUniqueId())) {
            p.sendMessage("§cYour Blacklisted From The Bounty commands.");
            return;
        }
        if (isBlacklisted(target)) {
            p.sendMessage("§cThat player is blacklisted from bounty commands.");
            return;
        }

        ItemStack held = p.getInventory().getItemInMainHand();
        if (held.getType().isAir() || held.getAmount() <= 0) {
            p.sendMessage("§cHold an item in your main hand.");
            return;
        }

        ItemStack stored = held.clone();
        if (!busy.add(p.getUniqueId())) return;

        try {
            // The hand is cleared first, then separate clones go into bounties and contributions,
            // so the two never share an ItemStack instance. removeOne later matches by similarity
            // and amount.
            p.getInventory().setItemInMainHand(null);
            synchronized (dataLock) {
                bounties.computeIfAbsent(target, k -> new HashMap<>()).computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>()).add(stored.clone());
                contributions.computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>()).add(new Contribution(target, p.getUniqueId(), stored.clone()));
            }
            requestSave();
            p.sendMessage("§aBounty added to §f" + Bukkit.getOfflinePlayer(target).getName() + "§a.");
        } finally {
            busy.remove(p.getUniqueId());
        }
    }

    /**
     * Pages run 0-9 and the title shows page+1. For example, page 2 starts at index 72 and shows
     * targets 72-107 of the sorted list.
     */
    private void openMain(Player p, int page) {
        if (isBlacklisted(p.getUniqueId())) {
            p.sendMessage("§cYour Blacklisted From The Bounty commands.");
            p.closeInventory();
            return;
        }

        Inventory inv = Bukkit.createInventory(null, 45, MAIN_TITLE + " §7(" + (page + 1) + "/10)");
        List<UUID> targets = activeTargetsSnapshot();
        int start = page * PAGE_SIZE;

        for (int i = 0; i < PAGE_SIZE && start + i < targets.size(); i++) {
            UUID id = targets.get(start + i);
            // The lore count is the total item amount from totalCount, not the number of stacks.
            inv.setItem(i, head(Bukkit.getOfflinePlayer(id), totalCount(id)));
        }

        // The whole control row is filled with panes first, then overwritten with Previous at 36,
        // Add at 40 and Next at 44.
        for (int s = 36; s < 45; s++) inv.setItem(s, pane(Material.GRAY_STAINED_GLASS_PANE, "§7"));
        if (page > 0) inv.setItem(36, button(Material.ARROW, "§ePrevious Page"));
        inv.setItem(40, addButton(p));
        // Next appears only if more targets lie past this page. With 40 targets on page 0, 0+36 <
        // 40, so it is shown.
        if (page < 9 && start + PAGE_SIZE < targets.size()) inv.setItem(44, button(Material.ARROW, "§eNext Page"));

        p.openInventory(inv);
    }

    /**
     * Shows only a preview of the current main-hand item. The actual item is taken later, when a
     * target is clicked.
     */
    private ItemStack addButton(Player p) {
        ItemStack held = p.getInventory().getItemInMainHand();
        ItemStack b = pane(Material.LIME_STAINED_GLASS_PANE, "§aAdd Bounty");
        ItemMeta m = b.getItemMeta();
        List<String> lore = new ArrayList<>();
        lore.add("§7Holding: §f" + display(held));
        lore.add("§eClick to choose a player");
        m.setLore(lore);
        b.setItemMeta(m);
        return b;
    }

    /**
     * Lists online players except the viewer and blacklisted players, up to 36 of them, with Back
     * at slot 40.
     */
    private void openSelect(Player p) {
        Inventory inv = Bukkit.createInventory(null, 45, SELECT_TITLE);
        int slot = 0;
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.getUniqueId().equals(p.getUniqueId()) || isBlacklisted(target.getUniqueId())) continue;
            if (slot >= PAGE_SIZE) break;
            inv.setItem(slot++, head(target, 0));
        }
        for (int s = 36; s < 45; s++) inv.setItem(s, pane(Material.GRAY_STAINED_GLASS_PANE, "§7"));
        inv.setItem(40, button(Material.BARRIER, "§cBack"));
        p.openInventory(inv);
    }

    /**
     * Flattens clones of every contributor's stacks and shows the first 45, with Back at slot 49.
     */
    private void openItems(Player p, UUID target) {
        Inventory inv = Bukkit.createInventory(null, 54, ITEMS_TITLE + safeName(target));
        List<ItemStack> all = new ArrayList<>();
        Map<UUID, List<ItemStack>> byContributor = bounties.get(target);

        if (byContributor != null) {
            byContributor.values().forEach(list -> {
                synchronized (list) {
                    list.forEach(i -> all.add(i.clone()));
                }
            });
        }

        for (int i = 0; i < Math.min(45, all.size()); i++) inv.setItem(i, all.get(i));
        for (int s = 45; s < 54; s++) inv.setItem(s, pane(Material.GRAY_STAINED_GLASS_PANE, "§7"));
        inv.setItem(49, button(Material.ARROW, "§eBack to Bounties"));
        p.openInventory(inv);
    }

    /**
     * Every click in these menus is cancelled, including clicks in the player's own inventory
     * below, so no item can move. Only top-inventory slots are then acted on.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void click(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        String title = e.getView().getTitle();
        if (!title.startsWith(MAIN_TITLE) && !title.equals(SELECT_TITLE) && !title.startsWith(ITEMS_TITLE)) return;

        e.setCancelled(true);
        if (e.getClickedInventory() == null || e.getClickedInventory() != e.getView().getTopInventory()) return;

        int slot = e.getRawSlot();

        try {
            if (title.startsWith(MAIN_TITLE)) {
                // The inventory carries no state, so the page comes back from the title.
                int page = parsePage(title);

                if (slot == 40) {
                    openSelect(p);
                    return;
                }
                if (slot == 36 && page > 0) {
                    openMain(p, page - 1);
                    return;
                }
                // Slot 44 also needs the arrow, because without a next page it holds only a filler
                // pane.
                if (slot == 44 && page < 9 && e.getCurrentItem() != null && e.getCurrentItem().getType() == Material.ARROW) {
                    openMain(p, page + 1);
                    return;
                }
                // Only the head area leads to a target, so clicks on filler panes end here.
                if (slot < 0 || slot >= PAGE_SIZE) return;

                UUID target = headTarget(e.getCurrentItem());
                if (target != null) openItems(p, target);
                return;
            }

            if (title.equals(SELECT_TITLE)) {
                if (slot == 40) {
                    openMain(p, 0);
                    return;
                }
                UUID target = headTarget(e.getCurrentItem());
                if (target != null) {
                    // Takes whatever is held at this moment. The menu closes whether or not the
                    // pledge succeeded.
                    addHeld(p, target);
                    p.closeInventory();
                }
                return;
            }

            // In the items view only the Back button reacts.
            if (slot == 49) openMain(p, 0);
        } catch (Throwable t) {
            getLogger().log(Level.SEVERE, "GUI error", t);
            p.sendMessage("§cThe GUI encountered an error. Check console.");
        }
    }

    @EventHandler
    public void drag(InventoryDragEvent e) {
        String title = e.getView().getTitle();
        if (title.startsWith(MAIN_TITLE) || title.equals(SELECT_TITLE) || title.startsWith(ITEMS_TITLE)) e.setCancelled(true);
    }

    /**
     * Uses the title of the first viewer of the source inventory. With no viewers the title is
     * empty and nothing is cancelled.
     */
    @EventHandler
    public void move(InventoryMoveItemEvent e) {
        String title = e.getSource().getViewers().stream().findFirst().map(v -> v.getOpenInventory().getTitle()).orElse("");
        if (title.startsWith(MAIN_TITLE) || title.equals(SELECT_TITLE) || title.startsWith(ITEMS_TITLE)) e.setCancelled(true);
    }

    @EventHandler
    public void quit(PlayerQuitEvent e) {
        // Clears any leftover busy mark so the player is not locked out after rejoining.
        busy.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Pays out only when another player made the kill. The busy mark on the victim means a second
     * death event for the same victim in progress is skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void death(PlayerDeathEvent e) {
        Player target = e.getEntity();
        Player killer = target.getKiller();
        if (killer == null || killer.getUniqueId().equals(target.getUniqueId())) return;

        UUID tid = target.getUniqueId();
        if (!busy.add(tid)) return;

        try {
            List<ItemStack> payout = new ArrayList<>();
            synchronized (dataLock) {
                Map<UUID, List<ItemStack>> map = bounties.remove(tid);
                // No bounty on this victim: the finally still clears the busy mark.
                if (map == null) return;

                map.values().forEach(list -> {
                    synchronized (list) {
                        list.forEach(i -> payout.add(i.clone()));
                    }
                });
                // Drops every contributor's records for this victim so those stacks cannot also be
                // cancelled back.
                contributions.values().forEach(list -> list.removeIf(c -> c.target().equals(tid)));
            }
            requestSave();
            for (ItemStack item : payout) {
                Map<Integer, ItemStack> left = killer.getInventory().addItem(item);
                left.values().forEach(i -> killer.getWorld().dropItemNaturally(killer.getLocation(), i));
            }
            // The message counts stacks and is skipped when nothing was paid.
            if (!payout.isEmpty()) killer.sendMessage("§aYou claimed §f" + payout.size() + " §aitem stack(s) from " + safeName(tid) + "'s bounty.");
        } finally {
            busy.remove(tid);
        }
    }

    /**
     * Works from a copy of the records taken under the lock, returns clones of each pledged stack,
     * then deletes the matching stacks from bounties and drops this player's record list.
     */
    private void cancel(Player p) {
        UUID uid = p.getUniqueId();
        if (!busy.add(uid)) return;

        try {
            List<Contribution> mine;
            synchronized (dataLock) {
                List<Contribution> stored = contributions.get(uid);
                mine = stored == null ? new ArrayList<>() : new ArrayList<>(stored);
            }

            if (mine.isEmpty()) {
                p.sendMessage("§eYou have no active bounty contributions.");
                return;
            }

            Map<UUID, List<ItemStack>> grouped = new HashMap<>();
            // Groups by target and then flattens. Order changes, but every record yields exactly
            // one returned stack.
            for (Contribution c : mine) grouped.computeIfAbsent(c.target(), k -> new ArrayList<>()).add(c.item().clone());

            List<ItemStack> payout = new ArrayList<>();
            for (List<ItemStack> list : grouped.values()) payout.addAll(list);

            for (ItemStack item : payout) {
                Map<Integer, ItemStack> left = p.getInventory().addItem(item.clone());
                if (!left.isEmpty()) left.values().forEach(x -> p.getWorld().dropItemNaturally(p.getLocation(), x));
            }

            for (Contribution c : mine) removeOne(c);
            mine.clear();
            synchronized (dataLock) {
                contributions.remove(uid);
            }
            requestSave();
            p.sendMessage("§aYour bounty items have been returned.");
        } finally {
            busy.remove(uid);
        }
    }

    /**
     * Removes the first stored stack that is similar and has the same amount. Two identical
     * pledges give two records, and each removes one stack. Empty lists and empty targets are
     * pruned, along with the target's cached head.
     */
    private void removeOne(Contribution c) {
        synchronized (dataLock) {
            Map<UUID, List<ItemStack>> map = bounties.get(c.target());
            if (map == null) return;

            List<ItemStack> list = map.get(c.contributor());
            if (list == null) return;

            for (int i = 0; i < list.size(); i++) {
                ItemStack stored = list.get(i);
                if (stored.isSimilar(c.item()) && stored.getAmount() == c.item().getAmount()) {
                    list.remove(i);
                    break;
                }
            }

            if (list.isEmpty()) map.remove(c.contributor());
            if (map.isEmpty()) {
                bounties.remove(c.target());
                headCache.remove(c.target());
            }
        }
    }

    /**
     * A target is active if any contributor list is non-empty. Sorting is by lowercase name, with
     * the UUID string for unknown names, so page contents stay stable between opens.
     */
    private List<UUID> activeTargetsSnapshot() {
        synchronized (dataLock) {
            List<UUID> ids = new ArrayList<>();
            for (Map.Entry<UUID, Map<UUID, List<ItemStack>>> entry : bounties.entrySet()) {
                boolean active = false;
                for (List<ItemStack> list : entry.getValue().values()) {
                    if (list != null && !list.isEmpty()) {
                        active = true;
                        break;
                    }
                }
                if (active) ids.add(entry.getKey());
            }
            ids.sort(Comparator.comparing(this::safeNameLower));
            return ids;
        }
    }

    private String safeNameLower(UUID id) {
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString() : name.toLowerCase(Locale.ROOT);
    }

    private boolean hasItems(UUID id) {
        synchronized (dataLock) {
            Map<UUID, List<ItemStack>> m = bounties.get(id);
            if (m == null) return false;
            return m.values().stream().anyMatch(l -> !l.isEmpty());
        }
    }

    /**
     * Sums amounts across all stacks: stacks of 64 and 10 give 74.
     */
    private int totalCount(UUID id) {
        synchronized (dataLock) {
            Map<UUID, List<ItemStack>> m = bounties.get(id);
            if (m == null) return 0;
            int n = 0;
            for (List<ItemStack> l : m.values()) for (ItemStack i : l) n += i.getAmount();
            return n;
        }
    }

    /**
     * A cached head is cloned and its lore replaced, so the count is always current. On a miss, a
     * skull is built with the owner and name, and a copy is cached.
     */
    private ItemStack head(OfflinePlayer player, int count) {
        synchronized (dataLock) {
            ItemStack cached = headCache.get(player.getUniqueId());
            if (cached != null) {
                ItemStack copy = cached.clone();
                ItemMeta meta = copy.getItemMeta();
                if (meta != null) {
                    meta.setLore(List.of("§7Bounty items: §f" + count, "§eClick to view"));
                    copy.setItemMeta(meta);
                }
                return copy;
            }

            ItemStack h = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta m = (SkullMeta) h.getItemMeta();
            m.setOwningPlayer(player);
            m.setDisplayName("§e" + safeName(player.getUniqueId()));
            m.setLore(List.of("§7Bounty items: §f" + count, "§eClick to view"));
            h.setItemMeta(m);
            headCache.put(player.getUniqueId(), h.clone());
            return h;
        }
    }

    /**
     * Returns null for anything that is not a player head or has no owner, such as panes and
     * buttons.
     */
    private UUID headTarget(ItemStack i) {
        if (i == null || i.getType() != Material.PLAYER_HEAD || !(i.getItemMeta() instanceof SkullMeta m)) return null;
        OfflinePlayer owner = m.getOwningPlayer();
        return owner == null ? null : owner.getUniqueId();
    }

    private ItemStack button(Material m, String name) { return pane(m, name); }

    private ItemStack pane(Material m, String name) {
        ItemStack i = new ItemStack(m);
        ItemMeta meta = i.getItemMeta();
        meta.setDisplayName(name);
        i.setItemMeta(meta);
        return i;
    }

    /**
     * Uses the custom name, or the material prettified, plus the amount: an unnamed DIAMOND_SWORD
     * becomes "Diamond Sword x1".
     */
    private String display(ItemStack i) {
        if (i == null || i.getType().isAir()) return "Nothing";
        ItemMeta m = i.getItemMeta();
        String n = m != null && m.hasDisplayName() ? m.getDisplayName() : pretty(i.getType().name());
        return n + " x" + i.getAmount();
    }

    private String pretty(String s) {
        String[] words = s.toLowerCase(Locale.ROOT).split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) if (!word.isEmpty()) result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
        return result.toString().trim();
    }

    /**
     * Reads the text between the last '(' and the last '/'. For "(3/10)" it returns 2, and any
     * parse failure gives page 0.
     */
    private int parsePage(String title) {
        try {
            int l = title.lastIndexOf('(');
            int r = title.lastIndexOf('/');
            return Math.max(0, Integer.parseInt(title.substring(l + 1, r).trim()) - 1);
        } catch (Exception e) {
            return 0;
        }
    }

    private String safeName(UUID id) {
        String n = Bukkit.getOfflinePlayer(id).getName();
        // Unknown names fall back to the first 8 characters of the UUID.
        return n == null ? id.toString().substring(0, 8) : n;
    }

    private void loadData() {
        if (!dataFile.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(dataFile);

        ConfigurationSection blacklistSec = y.getConfigurationSection("blacklist");
        if (blacklistSec != null) {
            synchronized (dataLock) {
                for (String key : blacklistSec.getKeys(false)) {
                    try {
                        // Only entries set to true are loaded. A key that is not a UUID is logged
                        // and skipped.
                        if (blacklistSec.getBoolean(key, false)) bountyBlacklist.add(UUID.fromString(key));
                    } catch (IllegalArgumentException ex) {
                        getLogger().warning("Skipped invalid blacklist entry: " + key);
                    }
                }
            }
        }

        ConfigurationSection sec = y.getConfigurationSection("bounties");
        if (sec == null) return;

        // A bad contributor UUID throws and skips the rest of that target's list, but entries
        // already added stay. Non-map entries and entries without an ItemStack are skipped
        // quietly.
        for (String ts : sec.getKeys(false)) {
            try {
                UUID target = UUID.fromString(ts);
                List<?> entries = y.getList("bounties." + ts);
                if (entries == null) continue;

                for (Object obj : entries) {
                    if (!(obj instanceof Map<?, ?> map)) continue;
                    UUID contributor = UUID.fromString(String.valueOf(map.get("contributor")));
                    if (!(map.get("item") instanceof ItemStack item)) continue;
                    bounties.computeIfAbsent(target, k -> new HashMap<>()).computeIfAbsent(contributor, k -> new ArrayList<>()).add(item.clone());
                    // Rebuilds the contribution index from the same entries, so cancel works after
                    // a restart.
                    contributions.computeIfAbsent(contributor, k -> new ArrayList<>()).add(new Contribution(target, contributor, item.clone()));
                }
            } catch (Exception ex) {
                getLogger().warning("Skipped invalid bounty entry: " + ts);
            }
        }
    }

}
