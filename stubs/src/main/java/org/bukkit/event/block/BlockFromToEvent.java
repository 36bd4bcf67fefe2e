// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockFromToEvent extends BlockEvent implements Cancellable {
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

	protected Block to;
	protected BlockFace face;

	public BlockFromToEvent(Block block, BlockFace face) {
		super(block);
		this.face = face;
	}

	public BlockFromToEvent(Block block, Block toBlock) {
		this(block, toBlock, BlockFace.SELF);
	}

	public BlockFromToEvent(Block block, Block toBlock, BlockFace face) {
		super(block);
		this.to = toBlock;
		this.face = face;
	}

	public Block getToBlock() {
		if (to == null) to = block.getRelative(face);
		return to;
	}
}
