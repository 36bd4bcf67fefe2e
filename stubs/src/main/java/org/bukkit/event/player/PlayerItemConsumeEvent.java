// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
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

	private ItemStack item;
	private final EquipmentSlot hand;

	public PlayerItemConsumeEvent(Player player, ItemStack item, EquipmentSlot hand) {
		super(player);
		this.item = item;
		this.hand = hand;
	}

	/** A copy of the item being consumed. */
	public ItemStack getItem() {
		return item.clone();
	}

	public EquipmentSlot getHand() {
		return hand;
	}
}
