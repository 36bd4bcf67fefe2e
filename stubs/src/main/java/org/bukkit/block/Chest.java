// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** A chest; getInventory covers both halves of a double chest. */
public interface Chest extends Container {
	/** This block's own half. */
	Inventory getBlockInventory();
}
