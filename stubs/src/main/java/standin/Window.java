// Stand-in runtime for the Paper server (the host is not served here): an open inventory window.
package standin;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The top inventory and the player's own, by raw slot as on the server: the top's slots first, then
 * the player's 9-35 and the hotbar 0-8. With no inventory open the top is the 2x2 crafting grid
 * (raw 0-4), then armour (5-8, helmet first), 9-35, the hotbar (36-44) and the off hand (45).
 */
public class Window implements InventoryView {
	private final Person player;
	private final Inventory top;

	public Window(Person player, Inventory top) {
		this.player = player;
		this.top = top;
	}

	@Override
	public Inventory getTopInventory() {
		return top;
	}

	/** The player's inventory. */
	public Inventory getBottomInventory() {
		return player.getInventory();
	}

	@Override
	public Person getPlayer() {
		return player;
	}

	private boolean crafting() {
		return top.getType() == InventoryType.CRAFTING;
	}

	/** How many raw slots the window has. */
	public int countSlots() {
		return top.getSize() + (crafting() ? 41 : 36);
	}

	@Override
	public Inventory getInventory(int rawSlot) {
		if (rawSlot < 0 || rawSlot >= countSlots()) return null;
		return rawSlot < top.getSize() ? top : getBottomInventory();
	}

	@Override
	public int convertSlot(int rawSlot) {
		int n = top.getSize();
		if (rawSlot < n) return rawSlot;
		int r = rawSlot - n;
		if (crafting()) {
			if (r < 4) return 39 - r;
			r -= 4;
			if (r == 36) return 40;
		}
		return r < 27 ? r + 9 : r - 27;
	}

	@Override
	public ItemStack getItem(int slot) {
		Inventory inv = getInventory(slot);
		return inv == null ? null : inv.getItem(convertSlot(slot));
	}

	@Override
	public void setItem(int slot, ItemStack item) {
		Inventory inv = getInventory(slot);
		if (inv != null) inv.setItem(convertSlot(slot), item);
	}

	@Override
	public ItemStack getCursor() {
		return player.getItemOnCursor();
	}
}
