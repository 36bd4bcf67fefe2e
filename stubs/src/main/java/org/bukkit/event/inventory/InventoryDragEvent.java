// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private final Map<Integer, ItemStack> addedItems;
	private ItemStack newCursor;
	private final ItemStack oldCursor;

	public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
		super(what);
		this.newCursor = newCursor;
		this.oldCursor = oldCursor;
		this.addedItems = slots;
	}

	/** The raw slots changed by the drag. */
	public Set<Integer> getRawSlots() {
		return addedItems.keySet();
	}

	public ItemStack getCursor() {
		return newCursor;
	}

	public ItemStack getOldCursor() {
		return oldCursor.clone();
	}
}
