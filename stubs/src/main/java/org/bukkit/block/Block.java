// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.VoxelShape;

/** A block at one place in a world. */
public interface Block extends Metadatable {
	BlockData getBlockData();

	Block getRelative(int modX, int modY, int modZ);

	Block getRelative(BlockFace face);

	Material getType();

	World getWorld();

	int getX();

	int getY();

	int getZ();

	Location getLocation();

	void setBlockData(BlockData data);

	void setBlockData(BlockData data, boolean applyPhysics);

	void setType(Material type);

	void setType(Material type, boolean applyPhysics);

	BlockState getState();

	/** Paper: a snapshot (true) or the live state (false). */
	BlockState getState(boolean useSnapshot);

	Biome getBiome();

	boolean isEmpty();

	boolean isLiquid();

	boolean isPassable();

	/** Paper: whether placing a block here would replace this one (air, grass, water...). */
	boolean isReplaceable();

	boolean breakNaturally();

	VoxelShape getCollisionShape();
}
