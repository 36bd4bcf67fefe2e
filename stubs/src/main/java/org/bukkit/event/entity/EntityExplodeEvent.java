// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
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

	private final Location location;
	private final List<Block> blocks;

	/**
	 * yield and result are dropped; Bukkit keeps both for its own getters.
	 */
	public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield, ExplosionResult result) {
		super(what);
		this.location = location;
		this.blocks = blocks;
	}

	public List<Block> blockList() {
		return blocks;
	}

	public Location getLocation() {
		return location;
	}
}
