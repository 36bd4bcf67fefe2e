// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two chests side by side, holding one inventory. */
public class DoubleChest implements InventoryHolder {
	private final DoubleChestInventory inventory;

	public DoubleChest(DoubleChestInventory chest) {
		this.inventory = chest;
	}

	@Override
	public Inventory getInventory() {
		return inventory;
	}

	/** Paper: the left chest, as snapshot or live. */
	public InventoryHolder getLeftSide(boolean useSnapshot) {
		return inventory.getLeftSide().getHolder(useSnapshot);
	}

	/** Paper: the right chest, as snapshot or live. */
	public InventoryHolder getRightSide(boolean useSnapshot) {
		return inventory.getRightSide().getHolder(useSnapshot);
	}
}
