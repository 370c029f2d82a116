/*
 * Stand-in for the Paper server API (see README.md): the server. It loads the plug-in that plugin.yml
 * names, keeps its commands, listeners and scheduler and the players, and reads the console's lines:
 * join, hold, give, cmd, click, drag, move, kill, quit, inv, wait and stop.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final World world;
    private final CommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<UUID, Player> known = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private JavaPlugin plugin;

    /** The plug-in's data folder is plugins/<name>/ under this folder. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.world = new World("world", out);
        this.console = message -> out.println("[console] " + message);
        // Each new Server replaces the one Bukkit holds. Bukkit's own setServer refuses a second
        // server and throws.
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        new Server(new File("."), out).console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Starts, runs each line until stop or the end of input, then stops. */
    public void console(BufferedReader in) throws Exception {
        start();
        String line;
        while ((line = in.readLine()) != null && run(line)) {
            // each line has run
        }
        stop();
    }

    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Map<String, Object> yml;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        ((Map<String, Map<String, Object>>) yml.get("commands")).forEach((command, details) ->
                commands.put(command, new PluginCommand(command, String.valueOf(details.get("usage")))));
        Logger logger = new Logger(name, null) {};
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                out.println("[" + r.getLevel() + "] [" + name + "] " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
                out.flush();
            }
        });
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), logger);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
        scheduler.shutdown();
    }

    /** Runs one console line; false after stop. */
    public boolean run(String line) {
        String[] w = line.trim().split(" +");
        if (line.isBlank() || line.startsWith("#")) return true;
        try {
            switch (w[0]) {
                case "join" -> {
                    UUID id = offlineId(w[1]);
                    Player player = known.computeIfAbsent(id, k -> new Player(id, w[1], world, out));
                    player.setOp(w.length > 2 && w[2].equals("op"));
                    online.put(w[1].toLowerCase(Locale.ROOT), player);
                }
                case "hold" -> player(w[1]).getInventory().setItemInMainHand(stack(w));
                case "give" -> player(w[1]).getInventory().addItem(stack(w));
                case "cmd" -> command(w[1].equals("console") ? console : player(w[1]), w);
                case "click" -> {
                    Player player = player(w[1]);
                    fire(new InventoryClickEvent(player.getOpenInventory(), Integer.parseInt(w[2]), player));
                }
                case "drag" -> fire(new InventoryDragEvent(player(w[1]).getOpenInventory()));
                case "move" -> fire(new InventoryMoveItemEvent(player(w[1]).getOpenInventory().getTopInventory()));
                case "kill" -> {
                    Player victim = player(w[1]);
                    victim.setKiller(w.length > 2 ? player(w[2]) : null);
                    pluginManager.callEvent(new PlayerDeathEvent(victim));
                }
                case "quit" -> {
                    Player player = player(w[1]);
                    pluginManager.callEvent(new PlayerQuitEvent(player));
                    player.closeInventory();
                    online.remove(w[1].toLowerCase(Locale.ROOT));
                }
                case "inv" -> player(w[1]).getInventory().print(out);
                case "wait" -> Thread.sleep(Long.parseLong(w[1]) * 50);
                case "stop" -> {
                    return false;
                }
                default -> out.println("Unknown console line: " + line);
            }
        } catch (Exception e) {
            out.println("error: " + e);
        }
        return true;
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** w: hold|give, name, MATERIAL, then the amount and the display name, both optional. */
    private static ItemStack stack(String[] w) {
        ItemStack item = new ItemStack(Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? Integer.parseInt(w[3]) : 1);
        if (w.length > 4) {
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(String.join(" ", Arrays.copyOfRange(w, 4, w.length)));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** w: cmd, sender, /label, then the arguments. */
    private void command(CommandSender sender, String[] w) {
        String label = w[2].startsWith("/") ? w[2].substring(1) : w[2];
        PluginCommand command = getPluginCommand(label);
        if (command == null) sender.sendMessage("Unknown command.");
        else command.execute(sender, label, Arrays.copyOfRange(w, 3, w.length));
    }

    private void fire(Cancellable event) {
        pluginManager.callEvent(event);
        out.println(event.isCancelled() ? "cancelled" : "allowed");
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Finds an online player by name, ignoring case. */
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<Player> getOnlinePlayers() {
        // Bukkit documents getOnlinePlayers as an unmodifiable view of the online players; this
        // stub returns a copy, which does not follow later joins or quits.
        return List.copyOf(online.values());
    }

    /** A player that joined in this run, else one with no name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = known.get(id);
        return player != null ? player : new OfflinePlayer(id, null);
    }

    /** A known player by name, else a new one with that name and its offline UUID. */
    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player player : known.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return new OfflinePlayer(offlineId(name), name);
    }

    /** Players are in offline mode. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
