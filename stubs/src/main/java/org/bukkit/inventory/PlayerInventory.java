// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

/** A player's inventory. */
public interface PlayerInventory extends Inventory {
	ItemStack getItem(EquipmentSlot slot);

	ItemStack getItemInMainHand();

	void setItemInMainHand(ItemStack item);

	ItemStack getItemInOffHand();

	void setItemInOffHand(ItemStack item);

	int getHeldItemSlot();
}
