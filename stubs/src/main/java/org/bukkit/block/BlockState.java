// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.metadata.Metadatable;

/** A block's state, live or as a snapshot to write back with update. */
public interface BlockState extends Metadatable {
	Block getBlock();

	BlockData getBlockData();

	Material getType();

	boolean update(boolean force);

	boolean update(boolean force, boolean applyPhysics);
}
