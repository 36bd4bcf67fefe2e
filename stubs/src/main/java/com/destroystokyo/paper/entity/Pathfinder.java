// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

/** Paper: a mob's pathfinding. */
public interface Pathfinder {
	boolean hasPath();

	/** A path to the place, or null if there is none. */
	PathResult findPath(Location loc);

	/** A path to the entity, or null if there is none. */
	PathResult findPath(LivingEntity target);

	default boolean moveTo(Location loc, double speed) {
		PathResult path = findPath(loc);
		return path != null && moveTo(path, speed);
	}

	default boolean moveTo(LivingEntity target, double speed) {
		PathResult path = findPath(target);
		return path != null && moveTo(path, speed);
	}

	boolean moveTo(PathResult path, double speed);

	/** A path found by the pathfinder. */
	interface PathResult {
		Location getFinalPoint();

		boolean canReachFinalPoint();
	}
}
