// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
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
	private final State state;
	private final EquipmentSlot hand;

	/**
	 * The hookEntity argument is dropped here, unlike Bukkit, which keeps it and returns it from
	 * getHook().
	 */
	public PlayerFishEvent(Player player, Entity entity, FishHook hookEntity, EquipmentSlot hand, State state) {
		super(player);
		this.entity = entity;
		this.hand = hand;
		this.state = state;
	}

	public PlayerFishEvent(Player player, Entity entity, FishHook hookEntity, State state) {
		this(player, entity, hookEntity, null, state);
	}

	/** The caught entity or item, or null. */
	public Entity getCaught() {
		return entity;
	}

	public EquipmentSlot getHand() {
		return hand;
	}

	public State getState() {
		return state;
	}

	public enum State {
		FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE, LURED
	}
}
