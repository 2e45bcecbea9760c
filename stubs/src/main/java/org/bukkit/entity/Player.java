// Part of the Paper server stand-in.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class Player extends HumanEntity {

    private final String name;
    private final Inventory inventory = new Inventory(36);
    private final Inventory enderChest = new Inventory(27);
    private ItemStack cursor;

    public Player(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public UUID getUniqueId() {
        // Derived from the name's bytes, unlike Paper's account-based id.
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    @Override
    public void sendMessage(Component message) {
        // Prints to standard output instead of messaging a client.
        System.out.println("[" + name + "] " + plain(message));
    }

    public void sendActionBar(Component message) {
        System.out.println("[" + name + " action bar] " + plain(message));
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    /** A copy of the item held. */
    public ItemStack getItemOnCursor() {
        return cursor == null ? null : cursor.clone();
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }
}
