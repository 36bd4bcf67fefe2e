// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A block with an inventory. */
public interface Container extends TileState, InventoryHolder {
	@Override
	Inventory getInventory();
}
