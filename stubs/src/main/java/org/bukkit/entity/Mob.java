// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

/** A living entity with an AI. */
public interface Mob extends LivingEntity {
	/** Paper: the mob's pathfinder. */
	Pathfinder getPathfinder();

	void setTarget(LivingEntity target);

	LivingEntity getTarget();
}
