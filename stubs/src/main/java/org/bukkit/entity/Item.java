// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public interface Item extends Entity {
	ItemStack getItemStack();

	void setItemStack(ItemStack stack);

	void setOwner(UUID owner);
}
