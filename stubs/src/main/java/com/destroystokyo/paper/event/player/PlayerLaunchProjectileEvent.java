// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerLaunchProjectileEvent extends PlayerEvent implements Cancellable {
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

	private final Projectile projectile;
	private final ItemStack itemStack;

	public PlayerLaunchProjectileEvent(Player shooter, ItemStack itemStack, Projectile projectile) {
		super(shooter);
		this.itemStack = itemStack;
		this.projectile = projectile;
	}

	public Projectile getProjectile() {
		return projectile;
	}

	public ItemStack getItemStack() {
		return itemStack;
	}

	/**
	 * This stub ignores the argument and stores nothing, unlike Paper, where it sets whether
	 * launching uses up the item.
	 */
	public void setShouldConsume(boolean consumeItem) {
	}
}
