/*
 * Enforces the configured ceilings in four places. It trims or removes enchanting-table offers
 * before they are shown, and adjusts the enchantments actually applied when the player enchants.
 * It rewrites or clears the anvil result preview. It also sweeps the player's inventories on join
 * and on inventory close. Each handler reads the current settings, then checks its enforcement
 * switch and the bypass permission; the join and close sweeps rely on the policy's scan for the
 * bypass check. Anvil notifications are rate-limited per player through a UUID-keyed map whose
 * entries are dropped on quit.
 */
package dev.koen.enchantlimit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Enforces enchantment limits at the enchanting table, at the anvil, and on
 * player inventories when players join or close an inventory.
 */
public final class EnchantmentListener implements Listener {

    /** Minimum gap between anvil notifications for the same player. */
    private static final long ANVIL_NOTIFY_GAP_MILLIS = 1500L;

    private final EnchantLimitPlugin plugin;
    /**
     * Epoch-millisecond time of each player's last anvil notification. Entries are written when a
     * notification is sent and removed on quit.
     */
    private final Map<UUID, Long> lastAnvilNotify = new HashMap<>();

    public EnchantmentListener(EnchantLimitPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clamps the enchantments applied at the enchanting table, removing banned
     * ones and cancelling the enchant if nothing is left.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        EnchantLimitSettings settings = plugin.settings();
        if (!settings.enforceEnchantingTable) {
            return;
        }
        Player player = event.getEnchanter();
        if (player.hasPermission(EnchantLimitPolicy.BYPASS)) {
            return;
        }

        // This is the event's own map, so removing or changing entries here changes what is
        // actually applied to the item.
        Map<Enchantment, Integer> toAdd = event.getEnchantsToAdd();
        boolean changed = false;
        Iterator<Map.Entry<Enchantment, Integer>> it = toAdd.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Enchantment, Integer> entry = it.next();
            int max = settings.maxLevel(entry.getKey());
            // maxLevel never returns a negative value, so this branch means the ceiling is 0
            // (banned) and the entry is dropped rather than set to level 0. With sharpness limited
            // to 3, a rolled sharpness 5 becomes 3.
            if (max <= 0) {
                it.remove();
                changed = true;
            } else if (entry.getValue() > max) {
                entry.setValue(max);
                changed = true;
            }
        }

        // Cancelling stops the enchant from going through with an empty set. The player is
        // notified in both branches, and nothing is sent when no entry changed.
        if (toAdd.isEmpty()) {
            // Every applied enchantment was fully banned - nothing left to add.
            event.setCancelled(true);
            notify(player, settings);
        } else if (changed) {
            notify(player, settings);
        }
    }

    /**
     * Removes banned offers from the table's preview and caps the level of
     * over-limit ones.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPrepareEnchant(PrepareItemEnchantEvent event) {
        EnchantLimitSettings settings = plugin.settings();
        if (!settings.enforceEnchantingTable || event.getEnchanter().hasPermission(EnchantLimitPolicy.BYPASS)) {
            return;
        }

        // Writing into this array changes the offers the table shows, and a null slot is how the
        // table represents no offer.
        EnchantmentOffer[] offers = event.getOffers();
        for (int i = 0; i < offers.length; i++) {
            EnchantmentOffer offer = offers[i];
            if (offer == null) {
                continue;
            }
            int max = settings.maxLevel(offer.getEnchantment());
            if (max <= 0) {
                offers[i] = null;
            } else if (offer.getEnchantmentLevel() > max) {
                offer.setEnchantmentLevel(max);
            }
        }
    }

    /**
     * Strips over-levelled enchantments out of the anvil's result preview, so
     * what the player sees reflects what they will keep.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        EnchantLimitSettings settings = plugin.settings();
        if (!settings.enforceAnvil) {
            return;
        }

        // An empty or missing result means the anvil has nothing to produce, so there is nothing
        // to limit.
        ItemStack result = event.getResult();
        if (result == null || result.getType().isAir()) {
            return;
        }
        // The view's player is a HumanEntity, so the pattern match also confirms it is a Player
        // before checking bypass.
        if (event.getView().getPlayer() instanceof Player p && p.hasPermission(EnchantLimitPolicy.BYPASS)) {
            return;
        }

        // sanitize changes the stack in place, so it works on a clone. When nothing exceeds a
        // limit, the original result is left untouched.
        ItemStack sanitized = result.clone();
        if (!plugin.policy().sanitize(sanitized)) {
            return;
        }

        // Identical to the input apart from the prior-work counter means the
        // anvil does nothing once stripped, so hide the preview.
        ItemStack input = event.getInventory().getItem(0);
        // A sword with Sharpness IV plus a Sharpness IV book, limited to 4, previews Sharpness V,
        // which clamps back to IV. That equals the input apart from prior work, so the result is
        // cleared. An empty input slot compares as different, so the clamped result is shown.
        if (EnchantLimitPolicy.sameIgnoringRepairCost(input, sanitized)) {
            event.setResult(null);
        } else {
            event.setResult(sanitized);
        }

        if (event.getView().getPlayer() instanceof Player p) {
            // Notified at 1000 ms, a preview at 2000 ms gives a gap of 1000 < 1500 and is skipped;
            // one at 2500 ms or later notifies again.
            long now = System.currentTimeMillis();
            Long last = lastAnvilNotify.get(p.getUniqueId());
            if (last == null || now - last >= ANVIL_NOTIFY_GAP_MILLIS) {
                lastAnvilNotify.put(p.getUniqueId(), now);
                notify(p, settings);
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // scan itself returns early for players with the bypass permission.
        if (plugin.settings().stripExisting) {
            plugin.policy().scan(event.getPlayer());
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // The closer is a HumanEntity, so only Players are scanned. This also catches over-limit
        // items just taken from a container.
        if (plugin.settings().stripExisting && event.getPlayer() instanceof Player p) {
            plugin.policy().scan(p);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry on quit keeps the map from growing with players who have left.
        lastAnvilNotify.remove(event.getPlayer().getUniqueId());
    }

    private static void notify(Player player, EnchantLimitSettings settings) {
        // NONE or an empty message turns notifications off. Otherwise the message is parsed on
        // every call, and any mode other than ACTIONBAR goes to chat.
        if (settings.notify == EnchantLimitSettings.Notify.NONE || settings.message.isEmpty()) {
            return;
        }
        Component message = Text.parse(settings.message);
        if (settings.notify == EnchantLimitSettings.Notify.ACTIONBAR) {
            player.sendActionBar(message);
        } else {
            player.sendMessage(message);
        }
    }
}
