// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryPickupItemEvent extends Event implements Cancellable {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private boolean cancelled;

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	private final Inventory inventory;
	private final Item item;

	public InventoryPickupItemEvent(Inventory inventory, Item item) {
		this.inventory = inventory;
		this.item = item;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public Item getItem() {
		return item;
	}
}
