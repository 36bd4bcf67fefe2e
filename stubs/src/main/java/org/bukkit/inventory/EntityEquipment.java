// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.inventory;

/** What a living entity wears and holds. */
public interface EntityEquipment {
	void setItemInMainHand(ItemStack item);

	void setItemInMainHandDropChance(float chance);
}
