// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

import org.bukkit.Material;

/** An item type; only the one the plug-in names. */
public interface ItemType {
	ItemType WRITTEN_BOOK = () -> new ItemStack(Material.WRITTEN_BOOK);

	ItemStack createItemStack();
}
