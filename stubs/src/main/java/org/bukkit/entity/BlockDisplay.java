// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** A display showing a block. */
public interface BlockDisplay extends Display {
	void setBlock(BlockData block);
}
