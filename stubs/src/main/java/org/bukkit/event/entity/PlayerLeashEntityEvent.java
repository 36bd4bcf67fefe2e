// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/** The real leash event. The stand-in's org.bukkit.event.player twin extends it. */
public class PlayerLeashEntityEvent extends Event implements Cancellable {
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

	private final Entity entity;
	private final Player player;
	private final EquipmentSlot hand;

	/**
	 * The leashHolder argument is dropped in this stub, unlike Bukkit, which keeps it for
	 * getLeashHolder.
	 */
	public PlayerLeashEntityEvent(Entity what, Entity leashHolder, Player leasher, EquipmentSlot hand) {
		this.entity = what;
		this.player = leasher;
		this.hand = hand;
	}

	@Deprecated
	public PlayerLeashEntityEvent(Entity what, Entity leashHolder, Player leasher) {
		this(what, leashHolder, leasher, EquipmentSlot.HAND);
	}

	public Entity getEntity() {
		return entity;
	}

	public final Player getPlayer() {
		return player;
	}

	public EquipmentSlot getHand() {
		return hand;
	}
}
