// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.block.BlockCookEvent;
import org.bukkit.inventory.ItemStack;

/** Shares BlockCookEvent's handler list, as in Bukkit. */
public class FurnaceSmeltEvent extends BlockCookEvent {
	@Deprecated
	public FurnaceSmeltEvent(Block furnace, ItemStack source, ItemStack result) {
		super(furnace, source, result);
	}
}
