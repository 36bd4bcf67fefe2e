// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class AreaEffectCloudApplyEvent extends EntityEvent implements Cancellable {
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

	private final List<LivingEntity> affectedEntities;

	public AreaEffectCloudApplyEvent(AreaEffectCloud entity, List<LivingEntity> affectedEntities) {
		super(entity);
		this.affectedEntities = affectedEntities;
	}

	@Override
	public AreaEffectCloud getEntity() {
		return (AreaEffectCloud) entity;
	}

	/** Modifiable: removing an entity keeps the cloud off it. */
	public List<LivingEntity> getAffectedEntities() {
		return affectedEntities;
	}
}
