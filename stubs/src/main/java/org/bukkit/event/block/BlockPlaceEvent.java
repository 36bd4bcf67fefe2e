// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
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

	protected boolean canBuild;
	protected BlockState replacedBlockState;
	protected ItemStack itemInHand;
	protected Player player;
	protected EquipmentSlot hand;

	/**
	 * placedAgainst is dropped, so there is no getBlockAgainst, unlike Bukkit, which stores it.
	 */
	public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
		super(placedBlock);
		this.itemInHand = itemInHand;
		this.player = thePlayer;
		this.replacedBlockState = replacedBlockState;
		this.canBuild = canBuild;
		this.hand = hand;
	}

	public Player getPlayer() {
		return player;
	}

	public Block getBlockPlaced() {
		return getBlock();
	}

	public BlockState getBlockReplacedState() {
		return replacedBlockState;
	}

	public ItemStack getItemInHand() {
		return itemInHand;
	}

	public EquipmentSlot getHand() {
		return hand;
	}

	public boolean canBuild() {
		return canBuild;
	}
}
