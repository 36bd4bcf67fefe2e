// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

/** The inventory of a double chest. */
public interface DoubleChestInventory extends Inventory {
	Inventory getLeftSide();

	Inventory getRightSide();
}
