package dev.koen.enchantlimit;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;

/**
 * Immutable, reloadable view of {@code config.yml}. Rebuilt wholesale on
 * enable/reload; reads fall back to defaults so a minimal or partial
 * config still works.
 */
public final class EnchantLimitSettings {

    /** How to tell a player that a limit changed something. */
    public enum Notify {
        ACTIONBAR, CHAT, NONE
    }

    /** Per-enchantment ceiling. {@code 0} bans the enchantment outright. Missing keys use {@link #defaultMax}. */
    public final Map<NamespacedKey, Integer> limits;
    /** Ceiling for enchantments with no entry in {@link #limits}; {@code -1} means no limit. */
    public final int defaultMax;

    public final boolean enforceEnchantingTable;
    public final boolean enforceAnvil;
    public final boolean stripExisting;
    /** Seconds between inventory scans when {@link #stripExisting} is on; {@code 0} disables the periodic scan. */
    public final int scanIntervalSeconds;

    public final Notify notify;
    public final String message;

    private EnchantLimitSettings(FileConfiguration config, Logger log) {
        Map<NamespacedKey, Integer> parsed = new LinkedHashMap<>();
        // Keys keep config order (LinkedHashMap), which is also the order the status command lists
        // them in.
        ConfigurationSection limitsSection = config.getConfigurationSection("limits");
        if (limitsSection != null) {
            for (String name : limitsSection.getKeys(false)) {
                // Unknown names are logged and skipped, so one typo does not disable the other
                // limits.
                Enchantment enchantment = resolve(name);
                if (enchantment == null) {
                    log.warning("Unknown enchantment '" + name + "' under limits - ignoring it.");
                    continue;
                }
                // Negative limits become 0, so a negative value in the config bans the
                // enchantment.
                int level = Math.max(0, limitsSection.getInt(name));
                // Keys are stored by the registry's key, so "sharpness" and "minecraft:sharpness"
                // land on the same entry; a later duplicate overwrites an earlier one.
                parsed.put(enchantment.getKey(), level);
            }
        }
        this.limits = Collections.unmodifiableMap(parsed);

        // Default -1: unlisted enchantments have no cap unless default-max is set.
        this.defaultMax = config.getInt("default-max", -1);

        // A missing section is replaced with an empty one, so every read below falls back to its
        // own default instead of failing on null.
        ConfigurationSection enforce = section(config, "enforce");
        this.enforceEnchantingTable = enforce.getBoolean("enchanting-table", true);
        this.enforceAnvil = enforce.getBoolean("anvil", true);
        this.stripExisting = enforce.getBoolean("strip-existing", true);
        // Negative intervals are read as 0, which turns off the periodic scan.
        this.scanIntervalSeconds = Math.max(0, enforce.getInt("scan-interval-seconds", 5));

        ConfigurationSection notifySection = section(config, "notify");
        this.notify = parseEnum(Notify.class, notifySection.getString("mode"), Notify.ACTIONBAR,
                "notify.mode", log);
        // An empty message is kept as is; notify then sends nothing.
        this.message = notifySection.getString("message",
                "<red>That enchantment has been capped to its allowed maximum.");
    }

    public static EnchantLimitSettings from(FileConfiguration config, Logger log) {
        return new EnchantLimitSettings(config, log);
    }

    /**
     * The highest level allowed for {@code enchantment}: its explicit limit
     * (which may be {@code 0}, meaning banned), else {@link #defaultMax}, else
     * unbounded.
     */
    public int maxLevel(Enchantment enchantment) {
        Integer listed = limits.get(enchantment.getKey());
        if (listed != null) {
            return listed;
        }
        // Any negative default means unbounded, returned as Integer.MAX_VALUE so callers can
        // compare with a plain <=.
        return defaultMax < 0 ? Integer.MAX_VALUE : defaultMax;
    }

    /** {@code true} if any enchantment is constrained at all. */
    public boolean hasAnyLimit() {
        return defaultMax >= 0 || !limits.isEmpty();
    }

    /** Resolves a config key like {@code sharpness} / {@code minecraft:sharpness}. */
    public static Enchantment resolve(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Input is trimmed, lower-cased and spaces become underscores, so "Fire Aspect" resolves
        // like "fire_aspect".
        String cleaned = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // Keys without a namespace are treated as minecraft ones; fromString returns null on a
        // malformed key, which makes the result null.
        NamespacedKey key = cleaned.indexOf(':') >= 0
                ? NamespacedKey.fromString(cleaned)
                : NamespacedKey.minecraft(cleaned);
        return key == null ? null : Registry.ENCHANTMENT.get(key);
    }

    private static ConfigurationSection section(FileConfiguration config, String path) {
        ConfigurationSection existing = config.getConfigurationSection(path);
        return existing != null ? existing : config.createSection(path);
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String raw, E fallback, String path, Logger log) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // Hyphens map to underscores and case is ignored, so "action-bar" and "actionbar" are
            // accepted only where a matching constant exists.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ignored) {
            log.warning("Invalid value '" + raw + "' for " + path + " - falling back to " + fallback + ".");
            return fallback;
        }
    }
}
