// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;

public abstract class EntityEvent extends Event {
	protected Entity entity;

	public EntityEvent(Entity what) {
		entity = what;
	}

	public Entity getEntity() {
		return entity;
	}

	public EntityType getEntityType() {
		return entity.getType();
	}
}
