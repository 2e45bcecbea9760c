package dev.koen.enchantlimit;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;

/**
 * Applies the configured limits to items and inventories. Used by the anvil
 * listener and by the inventory scan that strips pre-existing over-limit
 * enchantments.
 *
 * <p>Players with the {@code enchantlimit.bypass} permission are skipped by the
 * inventory scan.
 */
public final class EnchantLimitPolicy {

    /** Players with this permission bypass all limits. */
    public static final String BYPASS = "enchantlimit.bypass";

    private final EnchantLimitPlugin plugin;

    public EnchantLimitPolicy(EnchantLimitPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clamps every enchantment on {@code item} (regular, and stored on enchanted
     * books) down to its allowed maximum. Levels within their limit are left
     * untouched. Levels above the ceiling are clamped to it (or removed outright
     * when the ceiling is 0).
     *
     * @return {@code true} if the item was changed
     */
    public boolean sanitize(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        EnchantLimitSettings settings = plugin.settings();
        boolean changed = false;

        if (meta.hasEnchants()) {
            // Iterates over a copy because the writer removes and re-adds entries on the same meta
            // while looping.
            for (Map.Entry<Enchantment, Integer> entry : Map.copyOf(meta.getEnchants()).entrySet()) {
                changed |= clamp(settings, entry.getKey(), entry.getValue(), (ench, level) -> {
                    // The enchantment is removed before being re-added so a lower level replaces
                    // the old one; a level of 0 leaves it removed.
                    meta.removeEnchant(ench);
                    if (level > 0) {
                        // The final true allows levels outside vanilla bounds, so a configured cap
                        // above the enchantment's normal maximum is still written.
                        meta.addEnchant(ench, level, true);
                    }
                });
            }
        }

        // Enchanted books keep their enchantments in stored enchants, not regular ones, so both
        // maps are clamped.
        if (meta instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()) {
            for (Map.Entry<Enchantment, Integer> entry : Map.copyOf(book.getStoredEnchants()).entrySet()) {
                changed |= clamp(settings, entry.getKey(), entry.getValue(), (ench, level) -> {
                    book.removeStoredEnchant(ench);
                    if (level > 0) {
                        book.addStoredEnchant(ench, level, true);
                    }
                });
            }
        }

        // The meta is only written back when something changed; getItemMeta gives a copy, so edits
        // have no effect until setItemMeta.
        if (changed) {
            item.setItemMeta(meta);
        }
        return changed;
    }

    /** Shared clamp-and-write step used by {@link #sanitize} for both meta types. */
    private boolean clamp(EnchantLimitSettings settings, Enchantment enchantment, int level, LevelWriter apply) {
        int max = settings.maxLevel(enchantment);
        // Equal to the cap is allowed; with no limit the cap is Integer.MAX_VALUE, so nothing is
        // ever clamped.
        if (level <= max) {
            return false;
        }
        // Negative caps are treated as 0, which the writers read as "remove".
        apply.write(enchantment, Math.max(0, max));
        return true;
    }

    @FunctionalInterface
    private interface LevelWriter {
        void write(Enchantment enchantment, int level);
    }

    /**
     * Strips over-limit enchantments from every stack in a player's main
     * inventory, ender chest, and cursor. Exempt players are skipped.
     *
     * @return how many stacks were modified
     */
    public int scan(Player player) {
        // Bypass players keep over-limit items untouched in every scan.
        if (player.hasPermission(BYPASS)) {
            return 0;
        }

        int fixed = scanInventory(player.getInventory());
        fixed += scanInventory(player.getEnderChest());

        ItemStack cursor = player.getItemOnCursor();
        // The cursor stack is set back explicitly so the cleaned item replaces the one the player
        // is holding.
        if (sanitize(cursor)) {
            player.setItemOnCursor(cursor);
            fixed++;
        }
        return fixed;
    }

    private int scanInventory(Inventory inventory) {
        int fixed = 0;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (sanitize(item)) {
                // Setting the slot again writes the changed stack back into the inventory.
                inventory.setItem(slot, item);
                fixed++;
            }
        }
        return fixed;
    }

    /** Whether two stacks are identical apart from the anvil prior-work (repair cost) counter. */
    public static boolean sameIgnoringRepairCost(ItemStack a, ItemStack b) {
        // A missing stack on either side never counts as a match.
        if (a == null || b == null) {
            return false;
        }
        // Both sides are compared as clones with repair cost zeroed, so the anvil's prior-work
        // increase alone does not make two stacks differ.
        return withoutRepairCost(a).isSimilar(withoutRepairCost(b));
    }

    private static ItemStack withoutRepairCost(ItemStack item) {
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        // Only items that carry a repair cost are touched; a cost of 0 equals having none for this
        // comparison.
        if (meta instanceof Repairable repairable && repairable.hasRepairCost()) {
            repairable.setRepairCost(0);
            copy.setItemMeta(meta);
        }
        return copy;
    }
}
