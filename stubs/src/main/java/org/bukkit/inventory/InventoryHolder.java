// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

/** Whatever owns an inventory. */
public interface InventoryHolder {
	Inventory getInventory();
}
