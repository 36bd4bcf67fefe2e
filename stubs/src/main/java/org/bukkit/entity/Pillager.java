// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

/** A pillager. */
public interface Pillager extends Illager, InventoryHolder {
}
