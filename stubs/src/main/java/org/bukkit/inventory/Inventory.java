// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** An inventory: numbered slots holding item stacks (null or air when empty). */
public interface Inventory {
	int getSize();

	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);

	/** Adds what fits; returns what did not, by argument index. */
	HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

	ItemStack[] getContents();

	ItemStack[] getStorageContents();

	int firstEmpty();

	void clear();

	List<HumanEntity> getViewers();

	InventoryType getType();

	/** Paper: the holder, as snapshot or live. */
	InventoryHolder getHolder(boolean useSnapshot);

	Location getLocation();
}
