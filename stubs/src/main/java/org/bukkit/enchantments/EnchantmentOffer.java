// Part of the Paper server stand-in.
package org.bukkit.enchantments;

public class EnchantmentOffer {

    private final Enchantment enchantment;
    private int level;

    public EnchantmentOffer(Enchantment enchantment, int level) {
        this.enchantment = enchantment;
        this.level = level;
    }

    public Enchantment getEnchantment() {
        return enchantment;
    }

    public int getEnchantmentLevel() {
        return level;
    }

    /**
     * Accepts any level; Bukkit rejects levels below one.
     */
    public void setEnchantmentLevel(int level) {
        this.level = level;
    }
}
