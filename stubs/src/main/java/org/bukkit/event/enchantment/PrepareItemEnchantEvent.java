// Part of the Paper server stand-in.
package org.bukkit.event.enchantment;

import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Carries no item, table or bookshelf bonus, unlike Bukkit's.
 */
public class PrepareItemEnchantEvent extends Event {

    private final Player enchanter;
    private final EnchantmentOffer[] offers;

    public PrepareItemEnchantEvent(Player enchanter, EnchantmentOffer[] offers) {
        this.enchanter = enchanter;
        this.offers = offers;
    }

    public Player getEnchanter() {
        return enchanter;
    }

    public EnchantmentOffer[] getOffers() {
        return offers;
    }
}
