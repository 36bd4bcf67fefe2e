// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockBreakEvent extends BlockExpEvent implements Cancellable {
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

	private final Player player;

	public BlockBreakEvent(Block theBlock, Player player) {
		super(theBlock, 0);
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}

	/**
	 * Ignored here; the public event stores whether the broken block drops items.
	 */
	public void setDropItems(boolean dropItems) {
	}
}
