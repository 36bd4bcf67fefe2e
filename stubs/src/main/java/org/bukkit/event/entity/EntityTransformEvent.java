// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTransformEvent extends EntityEvent implements Cancellable {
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

	private final TransformReason transformReason;

	/**
	 * The convertedList argument is dropped in this stub, unlike Bukkit, which keeps it for
	 * getTransformedEntities.
	 */
	public EntityTransformEvent(Entity original, List<Entity> convertedList, TransformReason transformReason) {
		super(original);
		this.transformReason = transformReason;
	}

	public TransformReason getTransformReason() {
		return transformReason;
	}

	public enum TransformReason {
		CURED, FROZEN, INFECTION, DROWNED, SHEARED, LIGHTNING, METAMORPHOSIS, PIGLIN_ZOMBIFIED, SPLIT, UNKNOWN
	}
}
