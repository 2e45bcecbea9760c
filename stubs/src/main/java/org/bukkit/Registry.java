// Part of the Paper server stand-in.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public final class Registry<T> {

    /** The vanilla enchantments under their minecraft: keys. */
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>();

    static {
        // The set is a fixed list of names, while a running server's registry also holds any
        // enchantments that data packs add.
        for (String name : ("aqua_affinity bane_of_arthropods binding_curse blast_protection breach channeling density"
                + " depth_strider efficiency feather_falling fire_aspect fire_protection flame fortune frost_walker"
                + " impaling infinity knockback looting loyalty luck_of_the_sea lure mending multishot piercing power"
                + " projectile_protection protection punch quick_charge respiration riptide sharpness silk_touch smite"
                + " soul_speed sweeping_edge swift_sneak thorns unbreaking vanishing_curse wind_burst").split(" ")) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            ENCHANTMENT.entries.put(key, new Enchantment(key));
        }
    }

    private final Map<NamespacedKey, T> entries = new HashMap<>();

    public T get(NamespacedKey key) {
        return entries.get(key);
    }
}
