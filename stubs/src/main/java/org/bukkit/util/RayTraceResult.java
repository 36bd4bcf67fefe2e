// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

/** Where a ray trace hit: a block or an entity. */
public final class RayTraceResult {
	private final Block hitBlock;
	private final BlockFace hitBlockFace;
	private final Entity hitEntity;

	public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
		this(hitPosition, hitBlock, hitBlockFace, null);
	}

	public RayTraceResult(Vector hitPosition, Entity hitEntity, BlockFace hitBlockFace) {
		this(hitPosition, null, hitBlockFace, hitEntity);
	}

	private RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
		this.hitBlock = hitBlock;
		this.hitBlockFace = hitBlockFace;
		this.hitEntity = hitEntity;
	}

	public Block getHitBlock() {
		return hitBlock;
	}

	public BlockFace getHitBlockFace() {
		return hitBlockFace;
	}

	public Entity getHitEntity() {
		return hitEntity;
	}
}
