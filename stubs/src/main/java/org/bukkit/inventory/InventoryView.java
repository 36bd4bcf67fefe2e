// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open inventory window: the top inventory and the player's own, numbered by raw slot. */
public interface InventoryView {
	Inventory getTopInventory();

	HumanEntity getPlayer();

	/** The inventory a raw slot belongs to, or null outside the window. */
	Inventory getInventory(int rawSlot);

	/** A raw slot turned into the slot of its own inventory. */
	int convertSlot(int rawSlot);

	ItemStack getItem(int slot);

	void setItem(int slot, ItemStack item);

	ItemStack getCursor();
}
