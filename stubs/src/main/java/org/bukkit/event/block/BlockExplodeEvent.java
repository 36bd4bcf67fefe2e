// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.ExplosionResult;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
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

	private final List<Block> blocks;

	/**
	 * yield, blockState and result are dropped; Bukkit keeps them for its own getters.
	 */
	public BlockExplodeEvent(Block block, BlockState blockState, List<Block> blocks, float yield, ExplosionResult result) {
		super(block);
		this.blocks = blocks;
	}

	public List<Block> blockList() {
		return blocks;
	}
}
