/*
 * Bootstraps the plugin. On enable it writes the default config if absent, builds the settings
 * snapshot, creates the shared policy, registers the listener and the command handler, and starts
 * the optional periodic scan. The settings object is replaced wholesale on reload and read by the
 * listener, command and policy through settings(). Reload rebuilds settings before restarting the
 * scan task, because startTasks reads the new interval. It then sweeps online players once when
 * stripping is on.
 */
package dev.koen.enchantlimit;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Entry point. Wires up the listener and command, owns the current
 * {@link EnchantLimitSettings}, and runs the optional inventory scan task.
 */
public final class EnchantLimitPlugin extends JavaPlugin {

    /**
     * volatile so that a snapshot swapped in by reload is visible to whichever thread next calls
     * settings().
     */
    private volatile EnchantLimitSettings settings;
    private EnchantLimitPolicy policy;
    private BukkitTask scanTask;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Settings must exist before the policy, listener and command are created, since all of
        // them read settings() when they run.
        settings = EnchantLimitSettings.from(getConfig(), getLogger());
        policy = new EnchantLimitPolicy(this);

        getServer().getPluginManager().registerEvents(new EnchantmentListener(this), this);

        // getCommand returns null when the command is not declared in the plugin description; the
        // plugin then runs without its command.
        PluginCommand command = getCommand("enchantlimit");
        if (command != null) {
            EnchantCommand executor = new EnchantCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);
        }

        startTasks();
        getLogger().info(summary());
    }

    @Override
    public void onDisable() {
        stopTasks();
    }

    public EnchantLimitSettings settings() {
        return settings;
    }

    public EnchantLimitPolicy policy() {
        return policy;
    }

    /** Reloads the config, restarts the scan task, and re-sweeps online players. */
    void reload() {
        reloadConfig();
        settings = EnchantLimitSettings.from(getConfig(), getLogger());
        // Cancelling the old timer before starting a new one keeps at most one scan task running,
        // and the new task uses the reloaded interval.
        stopTasks();
        startTasks();

        // This sweep runs even when the periodic scan is off (interval 0), so tightened limits
        // reach online players immediately.
        if (settings.stripExisting) {
            for (Player player : getServer().getOnlinePlayers()) {
                policy.scan(player);
            }
        }
    }

    String summary() {
        StringBuilder text = new StringBuilder();
        // With no listed limits and no default ceiling, the enforcement details are skipped and
        // only this fixed line is reported.
        if (!settings.hasAnyLimit()) {
            return "No enchantment limits configured.";
        }

        text.append(settings.limits.size()).append(" enchantment limit(s)");
        if (settings.defaultMax >= 0) {
            text.append(", unlisted capped at ").append(settings.defaultMax);
        }
        text.append("; enforced at ");
        // any records whether a location has been written, so commas go only between entries. With
        // table and inventories enabled, the text reads "enforced at table, inventories".
        boolean any = false;
        if (settings.enforceEnchantingTable) {
            text.append("table");
            any = true;
        }
        if (settings.enforceAnvil) {
            text.append(any ? ", anvil" : "anvil");
            any = true;
        }
        if (settings.stripExisting) {
            text.append(any ? ", inventories" : "inventories");
            any = true;
        }
        if (!any) {
            text.append("nowhere (all enforcement disabled)");
        }
        return text.toString();
    }

    private void startTasks() {
        if (!settings.stripExisting || settings.scanIntervalSeconds <= 0) {
            return;
        }
        // Bukkit timers count server ticks at 20 per second, so 5 seconds becomes 100 ticks. That
        // value is used for both the first delay and the period.
        long ticks = settings.scanIntervalSeconds * 20L;
        scanTask = getServer().getScheduler().runTaskTimer(this, () -> {
            for (Player player : getServer().getOnlinePlayers()) {
                policy.scan(player);
            }
        }, ticks, ticks);
    }

    /**
     * Nulling the field lets a later call, such as onDisable after a reload, do nothing instead of
     * cancelling an old task again.
     */
    private void stopTasks() {
        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
    }
}
