// Part of the Paper server stand-in.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

/** Every meta is {@link Repairable}; an enchanted book's is an {@link EnchantmentStorageMeta}. */
public abstract class ItemMeta {

    private static final class Plain extends ItemMeta implements Repairable {
    }

    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    /** An enchanted book's stored enchantments. */
    final Map<Enchantment, Integer> stored = new LinkedHashMap<>();
    private int repairCost;

    public static ItemMeta of(Material type) {
        return type == Material.ENCHANTED_BOOK ? new EnchantmentStorageMeta() : new Plain();
    }

    public ItemMeta copy() {
        ItemMeta copy = this instanceof EnchantmentStorageMeta ? new EnchantmentStorageMeta() : new Plain();
        copy.enchants.putAll(enchants);
        copy.stored.putAll(stored);
        copy.repairCost = repairCost;
        return copy;
    }

    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    /**
     * The copy is mutable, unlike Bukkit's immutable map, though changes don't reach the meta.
     */
    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    public void removeEnchant(Enchantment enchantment) {
        enchants.remove(enchantment);
    }

    /**
     * Ignores ignoreLimits; Bukkit's rejects out-of-range levels without it.
     */
    public void addEnchant(Enchantment enchantment, int level, boolean ignoreLimits) {
        enchants.put(enchantment, level);
    }

    public boolean hasRepairCost() {
        return repairCost > 0;
    }

    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int cost) {
        repairCost = cost;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && meta.getClass() == getClass() && enchants.equals(meta.enchants)
                && stored.equals(meta.stored) && repairCost == meta.repairCost;
    }

    @Override
    public int hashCode() {
        return enchants.hashCode();
    }
}
