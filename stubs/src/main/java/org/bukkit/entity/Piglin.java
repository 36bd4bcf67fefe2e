// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

/** A piglin. */
public interface Piglin extends PiglinAbstract, InventoryHolder {
}
