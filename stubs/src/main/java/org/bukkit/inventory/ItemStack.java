// Part of the Paper server stand-in.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Has no stack amount.
 */
public class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        meta = type.isAir() ? null : ItemMeta.of(type);
    }

    public Material getType() {
        return type;
    }

    /** A copy, which counts once set back. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.copy();
    }

    /**
     * Throws on null, where Bukkit's setItemMeta clears the meta.
     */
    public void setItemMeta(ItemMeta meta) {
        this.meta = meta.copy();
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.meta = getItemMeta();
        return copy;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }
}
