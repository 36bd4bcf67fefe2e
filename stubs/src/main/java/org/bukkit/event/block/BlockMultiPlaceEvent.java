// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Shares BlockPlaceEvent's handler list, as in Bukkit. */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {
	private final List<BlockState> states;

	public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, ItemStack itemInHand, Player thePlayer, boolean canBuild) {
		this(states, clicked, itemInHand, thePlayer, canBuild, EquipmentSlot.HAND);
	}

	public BlockMultiPlaceEvent(List<BlockState> states, Block clicked, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
		super(states.get(0).getBlock(), states.get(0), clicked, itemInHand, thePlayer, canBuild, hand);
		this.states = List.copyOf(states);
	}

	public List<BlockState> getReplacedBlockStates() {
		return states;
	}
}
