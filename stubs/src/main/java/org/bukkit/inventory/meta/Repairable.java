// Part of the Paper server stand-in.
package org.bukkit.inventory.meta;

public interface Repairable {

    boolean hasRepairCost();

    void setRepairCost(int cost);
}
