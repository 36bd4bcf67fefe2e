// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {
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

	private final Inventory sourceInventory;
	private final Inventory destinationInventory;
	private ItemStack itemStack;

	/**
	 * The didSourceInitiate flag is dropped in this stub, unlike Bukkit, which keeps it so
	 * getInitiator can return the source or the destination.
	 */
	public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory, boolean didSourceInitiate) {
		this.sourceInventory = sourceInventory;
		this.itemStack = itemStack;
		this.destinationInventory = destinationInventory;
	}

	public Inventory getSource() {
		return sourceInventory;
	}

	public ItemStack getItem() {
		return itemStack.clone();
	}

	public Inventory getDestination() {
		return destinationInventory;
	}
}
