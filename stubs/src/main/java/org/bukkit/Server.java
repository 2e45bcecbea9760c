// Part of the Paper server stand-in.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: loads plugins, passes them events and commands, ticks their timers and holds the players
 * online. Its console runs commands as the console and plays the players' part.
 */
public class Server {

    private record Handler(Listener listener, Method method, EventHandler options) {
    }

    private final Path root;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** By name and by alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender();
    private long ticks;

    /** A server whose plugins keep their data under root/plugins. */
    public Server(Path root) {
        this.root = root;
    }

    /** Loads the jars in ./plugins, then runs standard input's lines between ticks until stop. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server server = new Server(Path.of(""));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Files.createDirectories(Path.of("plugins")), "*.jar")) {
            for (Path jar : jars) {
                server.load(jar);
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                server.tick();
            } else if (line.equals("stop")) {
                break;
            } else {
                server.run(line);
            }
        }
        server.stop();
    }

    /** Loads and enables the plugin in a jar or a class folder, as its plugin.yml describes it. */
    @SuppressWarnings("unchecked")
    public void load(Path path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toUri().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((label, values) -> {
            // Only usage and aliases are read, so a permission set for the command in plugin.yml
            // is never checked here; Bukkit refuses senders who lack it before the executor runs.
            PluginCommand command = new PluginCommand((String) values.getOrDefault("usage", "/<command>"));
            own.put(label, command);
            commands.put(label, command);
            ((List<String>) values.getOrDefault("aliases", List.of())).forEach(alias -> commands.put(alias, command));
        });
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, name, root.resolve("plugins").resolve(name), own);
        // Bukkit's enable line also carries the plugin version, and Bukkit calls onLoad before
        // onEnable; here only the name is logged and no onLoad is called.
        plugin.getLogger().info("Enabling " + name);
        plugins.add(plugin);
        plugin.onEnable();
    }

    /** Disables every plugin and drops the timers. */
    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Disabling " + plugin.getLogger().getName());
            plugin.onDisable();
        }
        plugins.clear();
        // Listeners and commands stay registered here, while Bukkit unregisters the listeners of a
        // plugin it disables.
        tasks.clear();
    }

    /** The server is its own plugin manager. */
    public Server getPluginManager() {
        // Returns the server itself, where Bukkit provides a separate PluginManager object.
        return this;
    }

    /** The server is its own scheduler. */
    public Server getScheduler() {
        // Returns the server itself, where Bukkit provides a separate BukkitScheduler object.
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned, whereas Bukkit also registers @EventHandler methods the
        // listener class declares as non-public; the plugin argument is ignored.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler options = method.getAnnotation(EventHandler.class);
            if (options != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, options));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.options().priority()));
    }

    /** Runs the handlers that take the event, LOWEST first and MONITOR last. */
    public <E extends Event> E callEvent(E event) {
        // Returns the event so callers can chain on it, unlike Bukkit's callEvent, which returns
        // nothing.
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)
                    && !(event.isCancelled() && handler.options().ignoreCancelled())) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException e) {
                    // An exception from a handler reaches the caller here, while Bukkit logs it
                    // and goes on with the remaining handlers.
                    throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return event;
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        BukkitTask timer = new BukkitTask(task, ticks + delayTicks, periodTicks);
        tasks.add(timer);
        return timer;
    }

    /** One tick: the timers that are due run. */
    public void tick() {
        ticks++;
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : List.copyOf(tasks)) {
            task.tick(ticks);
        }
    }

    /** Runs a command line for the sender; the usage is shown when the executor returns false. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            System.out.println("Unknown command: " + words[0]);
        } else if (command.executor == null
                || !command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(Component.text(command.usage.replace("<command>", words[0])));
        }
    }

    /** The completions for the line's last word, which is empty after a trailing space. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0]);
        // With no completer this gives no suggestions, where Bukkit tries the executor if it is a
        // TabCompleter and then falls back to online player names.
        if (command == null || command.completer == null || words.length < 2) {
            return List.of();
        }
        return command.completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public Collection<Player> getOnlinePlayers() {
        // A snapshot copy, unlike Bukkit's view, which follows later joins and quits.
        return List.copyOf(players.values());
    }

    /** Runs one console line (README lists them); a mistyped one prints a short error. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "tab" -> System.out.println(tabComplete(console, line.stripLeading().substring(4)));
                case "join" -> {
                    Player player = new Player(words[1], Set.of(Arrays.copyOfRange(words, 2, words.length)));
                    players.put(words[1], player);
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    callEvent(new PlayerQuitEvent(player(words[1])));
                    players.remove(words[1]);
                }
                case "as" -> dispatch(player(words[1]), line.trim().split(" +", 3)[2]);
                case "give" -> give(player(words[1]), words);
                case "inv" -> inventory(player(words[1]));
                case "enchant" -> enchant(player(words[1]), words);
                case "anvil" -> anvil(player(words[1]), words);
                case "close" -> callEvent(new InventoryCloseEvent(player(words[1])));
                default -> dispatch(console, line.trim());
            }
        } catch (IndexOutOfBoundsException e) {
            System.out.println("Error: missing argument");
        } catch (RuntimeException e) {
            System.out.println("Error: " + e.getMessage());
        }
    }

    private Player player(String name) {
        return Objects.requireNonNull(players.get(name), () -> "no player " + name + " online");
    }

    private static void give(Player player, String[] words) {
        Material type = Material.valueOf(words[2].toUpperCase(Locale.ROOT));
        if (type.isAir()) {
            throw new IllegalArgumentException("air is no item");
        }
        ItemStack item = new ItemStack(type);
        add(item, enchantments(words));
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) {
                inventory.setItem(slot, item);
                System.out.println("slot " + slot);
                return;
            }
        }
        throw new IllegalArgumentException("inventory full");
    }

    private static void inventory(Player player) {
        for (Inventory inventory : List.of(player.getInventory(), player.getEnderChest())) {
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                if (inventory.getItem(slot) != null) {
                    System.out.println((inventory == player.getInventory() ? "slot " : "ender chest ") + slot + ": "
                            + describe(inventory.getItem(slot)));
                }
            }
        }
        if (player.getItemOnCursor() != null) {
            System.out.println("cursor: " + describe(player.getItemOnCursor()));
        }
    }

    /** The enchanting table: an offer per enchantment prepared, then all enchanted onto the item unless cancelled. */
    private void enchant(Player player, String[] words) {
        ItemStack item = item(player, words[2]);
        Map<Enchantment, Integer> given = enchantments(words);
        EnchantmentOffer[] offers = given.entrySet().stream().limit(3)
                .map(entry -> new EnchantmentOffer(entry.getKey(), entry.getValue())).toArray(EnchantmentOffer[]::new);
        callEvent(new PrepareItemEnchantEvent(player, offers));
        System.out.println("offers: " + Arrays.stream(offers).filter(Objects::nonNull)
                .map(offer -> offer.getEnchantment() + "=" + offer.getEnchantmentLevel()).toList());
        if (callEvent(new EnchantItemEvent(player, given)).isCancelled()) {
            System.out.println("enchant cancelled");
        } else {
            add(item, given);
            System.out.println("slot " + words[2] + ": " + describe(item));
        }
    }

    /** The anvil: the item with the enchantments added and repair cost raised by one, as the result shown. */
    private void anvil(Player player, String[] words) {
        ItemStack input = item(player, words[2]);
        ItemStack result = input.clone();
        add(result, enchantments(words));
        ItemMeta meta = result.getItemMeta();
        meta.setRepairCost(meta.getRepairCost() + 1);
        result.setItemMeta(meta);
        Inventory anvil = new Inventory(3);
        anvil.setItem(0, input);
        result = callEvent(new PrepareAnvilEvent(new InventoryView(player), anvil, result)).getResult();
        System.out.println("anvil result: " + (result == null ? "none" : describe(result)));
        if (result != null) {
            player.getInventory().setItem(Integer.parseInt(words[2]), result);
        }
    }

    private static ItemStack item(Player player, String slot) {
        Inventory inventory = player.getInventory();
        ItemStack item = slot.matches("\\d{1,2}") && Integer.parseInt(slot) < inventory.getSize()
                ? inventory.getItem(Integer.parseInt(slot)) : null;
        return Objects.requireNonNull(item, () -> "no item in slot " + slot);
    }

    /** The enchantment=level words from the fourth on. */
    private static Map<Enchantment, Integer> enchantments(String[] words) {
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        for (String word : Arrays.copyOfRange(words, Math.min(3, words.length), words.length)) {
            String[] pair = word.split("=");
            Enchantment enchantment = pair.length == 2 ? Registry.ENCHANTMENT.get(NamespacedKey.fromString(pair[0])) : null;
            if (enchantment == null || !pair[1].matches("\\d{1,4}")) {
                throw new IllegalArgumentException("unknown enchantment " + word);
            }
            enchantments.put(enchantment, Integer.parseInt(pair[1]));
        }
        return enchantments;
    }

    /** Adds the enchantments to the item, as stored ones on an enchanted book. */
    private static void add(ItemStack item, Map<Enchantment, Integer> enchantments) {
        ItemMeta meta = item.getItemMeta();
        enchantments.forEach((enchantment, level) -> {
            if (meta instanceof EnchantmentStorageMeta book) {
                book.addStoredEnchant(enchantment, level, true);
            } else {
                meta.addEnchant(enchantment, level, true);
            }
        });
        item.setItemMeta(meta);
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType().name().toLowerCase(Locale.ROOT) + " " + meta.getEnchants()
                + (meta instanceof EnchantmentStorageMeta book ? " stored " + book.getStoredEnchants() : "")
                + " repair cost " + meta.getRepairCost();
    }
}
