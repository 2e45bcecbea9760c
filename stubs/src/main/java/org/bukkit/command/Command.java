// Part of the Paper server stand-in.
package org.bukkit.command;

/**
 * Empty here; Bukkit's Command carries name, usage and aliases.
 */
public class Command {
}
