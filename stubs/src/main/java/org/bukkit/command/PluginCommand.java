// Part of the Paper server stand-in.
package org.bukkit.command;

public class PluginCommand extends Command {

    /** From plugin.yml; {@code <command>} stands for the label typed. */
    public final String usage;
    public CommandExecutor executor;
    public TabCompleter completer;

    public PluginCommand(String usage) {
        this.usage = usage;
    }

    public void setExecutor(CommandExecutor executor) {
        // Null is kept here; Bukkit substitutes the owning plugin.
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
