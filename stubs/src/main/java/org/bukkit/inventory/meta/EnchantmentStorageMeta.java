// Part of the Paper server stand-in.
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta implements Repairable {

    public boolean hasStoredEnchants() {
        return !stored.isEmpty();
    }

    public Map<Enchantment, Integer> getStoredEnchants() {
        return new LinkedHashMap<>(stored);
    }

    public void removeStoredEnchant(Enchantment enchantment) {
        stored.remove(enchantment);
    }

    /**
     * Ignores ignoreLimits; Bukkit's rejects out-of-range levels without it.
     */
    public void addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLimits) {
        stored.put(enchantment, level);
    }
}
