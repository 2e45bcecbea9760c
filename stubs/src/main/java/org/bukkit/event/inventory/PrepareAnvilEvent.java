// Part of the Paper server stand-in.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Inventory is a plain one passed apart from the view, not Bukkit's AnvilInventory.
 */
public class PrepareAnvilEvent extends Event {

    private final InventoryView view;
    private final Inventory inventory;
    private ItemStack result;

    public PrepareAnvilEvent(InventoryView view, Inventory inventory, ItemStack result) {
        this.view = view;
        this.inventory = inventory;
        this.result = result;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
