// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class EntityPortalEvent extends EntityTeleportEvent {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	public EntityPortalEvent(Entity entity, Location from, Location to, int searchRadius) {
		super(entity, from, to);
	}

	public EntityPortalEvent(Entity entity, Location from, Location to, int searchRadius, boolean canCreatePortal, int creationRadius) {
		this(entity, from, to, searchRadius);
	}
}
