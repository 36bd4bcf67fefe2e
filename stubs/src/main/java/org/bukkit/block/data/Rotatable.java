// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** A block turned towards one of 16 directions. */
public interface Rotatable extends BlockData {
	void setRotation(BlockFace rotation);
}
