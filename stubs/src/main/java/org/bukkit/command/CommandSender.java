// Part of the Paper server stand-in.
package org.bukkit.command;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** The console, which holds every permission, or a player. Messages print as plain text. */
public class CommandSender {

    /** Null for the console. */
    protected Set<String> permissions;

    public boolean hasPermission(String permission) {
        // The console passes every check, even permissions Bukkit defaults to false.
        return permissions == null || permissions.contains(permission);
    }

    public void sendMessage(Component message) {
        System.out.println(plain(message));
    }

    protected static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }
}
