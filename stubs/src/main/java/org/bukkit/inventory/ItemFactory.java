// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes item meta; ItemStack gets its meta from here (Bukkit.getItemFactory()). */
public interface ItemFactory {
	/** A new empty meta for the material, or null for air. */
	ItemMeta getItemMeta(Material material);

	/** The meta made fit for another material, keeping what still applies. */
	ItemMeta asMetaFor(ItemMeta meta, Material material) throws IllegalArgumentException;
}
