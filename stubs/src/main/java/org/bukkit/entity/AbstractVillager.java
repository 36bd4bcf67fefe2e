// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

/** A villager or a wandering trader. */
public interface AbstractVillager extends Breedable, InventoryHolder {
}
