/*
 * Dispatches the plugin's admin command to either a reload or a status report, each behind its own
 * permission, and offers tab completion for the two subcommand names. With no arguments the status
 * report is shown. An unknown first argument gets a usage line built from the alias the sender
 * typed. Reload goes through the plugin, which rebuilds the settings. Status reads the plugin's
 * current settings once and renders the limits, the default ceiling and the enforcement switches
 * as coloured lines.
 */
package dev.koen.enchantlimit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** Handles {@code /enchantlimit reload|status}. */
public final class EnchantCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("reload", "status");

    private final EnchantLimitPlugin plugin;

    public EnchantCommand(EnchantLimitPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercasing with the root locale lets "RELOAD" or "Status" match regardless of the
        // server's default language. Any arguments after the first are ignored.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                // require already sends the denial message, so returning true here stops Bukkit
                // from also printing the command's usage text.
                if (!require(sender, "enchantlimit.reload")) {
                    return true;
                }
                plugin.reload();
                send(sender, NamedTextColor.GREEN, "Reloaded. " + plugin.summary());
            }
            case "status" -> {
                if (!require(sender, "enchantlimit.status")) {
                    return true;
                }
                status(sender);
            }
            default -> send(sender, NamedTextColor.RED, "Usage: /" + label + " <reload|status>");
        }
        // Every branch has already answered the sender; returning false would make Bukkit send the
        // command's usage message as well.
        return true;
    }

    private void status(CommandSender sender) {
        // Settings are read into a local once, so every line of the report comes from the same
        // snapshot even if a reload replaces it.
        EnchantLimitSettings settings = plugin.settings();
        send(sender, NamedTextColor.GOLD, "EnchantLimit");
        if (settings.limits.isEmpty()) {
            send(sender, NamedTextColor.GRAY, "  no per-enchantment limits set");
        } else {
            send(sender, NamedTextColor.GRAY, "  limits:");
            for (Map.Entry<NamespacedKey, Integer> entry : settings.limits.entrySet()) {
                // A stored 0 means banned, so it prints "banned" instead of "max 0". Sharpness
                // limited to 5 prints "sharpness max 5", using the key without its namespace.
                int level = entry.getValue();
                send(sender, NamedTextColor.DARK_GRAY,
                        "    " + entry.getKey().getKey() + (level == 0 ? " banned" : " max " + level));
            }
        }
        // A negative default ceiling marks "no limit", which is how maxLevel treats it.
        send(sender, NamedTextColor.GRAY, "  unlisted enchantments: "
                + (settings.defaultMax < 0 ? "no limit" : "max " + settings.defaultMax));
        send(sender, NamedTextColor.GRAY, "  enforced at: table=" + settings.enforceEnchantingTable
                + ", anvil=" + settings.enforceAnvil
                + ", strip-existing=" + settings.stripExisting
                + (settings.stripExisting && settings.scanIntervalSeconds > 0
                        ? " (every " + settings.scanIntervalSeconds + "s)" : ""));
    }

    private boolean require(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        send(sender, NamedTextColor.RED, "You do not have permission to do that.");
        return false;
    }

    private static void send(CommandSender sender, NamedTextColor color, String message) {
        sender.sendMessage(Component.text(message, color));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }
        return Collections.emptyList();
    }

    /**
     * Matching ignores case on the typed prefix but returns options in their original casing and
     * order. An empty prefix matches both, and "re" yields only "reload".
     */
    private static List<String> filter(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
