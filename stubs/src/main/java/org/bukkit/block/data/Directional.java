// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** A block that faces a direction. */
public interface Directional extends BlockData {
	BlockFace getFacing();
}
