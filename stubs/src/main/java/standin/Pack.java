// Stand-in runtime for the Paper server (the host is not served here): a player's inventory.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 41 slots as on the server: 0-8 hotbar, 9-35 the rest, 36-39 boots to helmet, 40 off hand. */
public class Pack extends Bag implements PlayerInventory {
	private int held;

	public Pack(HumanEntity owner) {
		super(owner, 41, InventoryType.PLAYER, Component.text("Inventory"));
	}

	@Override
	int storage() {
		return 36;
	}

	/** The slot of an equipment slot, or -1. */
	int slot(EquipmentSlot slot) {
		switch (slot) {
			case HAND: return held;
			case OFF_HAND: return 40;
			case FEET: return 36;
			case LEGS: return 37;
			case CHEST: return 38;
			case HEAD: return 39;
			default: return -1;
		}
	}

	@Override
	public ItemStack getItem(EquipmentSlot slot) {
		int i = slot(slot);
		ItemStack s = i < 0 ? null : getItem(i);
		return s != null ? s : new ItemStack(Material.AIR);
	}

	@Override
	public ItemStack getItemInMainHand() {
		return getItem(EquipmentSlot.HAND);
	}

	@Override
	public void setItemInMainHand(ItemStack item) {
		setItem(held, item);
	}

	@Override
	public ItemStack getItemInOffHand() {
		return getItem(EquipmentSlot.OFF_HAND);
	}

	@Override
	public void setItemInOffHand(ItemStack item) {
		setItem(40, item);
	}

	@Override
	public int getHeldItemSlot() {
		return held;
	}

}
