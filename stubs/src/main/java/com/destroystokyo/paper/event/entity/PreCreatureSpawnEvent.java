// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package com.destroystokyo.paper.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.CreatureSpawnEvent;

/** Fired before a mob is created; cancelling skips this spawn. */
public class PreCreatureSpawnEvent extends Event implements Cancellable {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private boolean cancelled;

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	private final Location location;
	private final EntityType type;
	private final CreatureSpawnEvent.SpawnReason reason;

	public PreCreatureSpawnEvent(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
		this.location = location;
		this.type = type;
		this.reason = reason;
	}

	public Location getSpawnLocation() {
		return location.clone();
	}

	public EntityType getType() {
		return type;
	}

	public CreatureSpawnEvent.SpawnReason getReason() {
		return reason;
	}
}
