// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** Shares EntityCombustEvent's handler list, as in Bukkit. */
public class EntityCombustByEntityEvent extends EntityCombustEvent {
	private final Entity combuster;

	public EntityCombustByEntityEvent(Entity combuster, Entity combustee, float duration) {
		super(combustee, duration);
		this.combuster = combuster;
	}

	public Entity getCombuster() {
		return combuster;
	}
}
