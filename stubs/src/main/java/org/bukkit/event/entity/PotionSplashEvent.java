// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.HandlerList;

public class PotionSplashEvent extends ProjectileHitEvent {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private final Map<LivingEntity, Double> affectedEntities;

	public PotionSplashEvent(ThrownPotion potion, Entity hitEntity, Block hitBlock, BlockFace hitFace, Map<LivingEntity, Double> affectedEntities) {
		super(potion, hitEntity, hitBlock, hitFace);
		this.affectedEntities = affectedEntities;
	}

	@Override
	public ThrownPotion getEntity() {
		return (ThrownPotion) entity;
	}

	public ThrownPotion getPotion() {
		return getEntity();
	}

	/** The entities with an intensity above zero. */
	public Collection<LivingEntity> getAffectedEntities() {
		Collection<LivingEntity> r = new ArrayList<>();
		for (Map.Entry<LivingEntity, Double> e : affectedEntities.entrySet())
			if (e.getValue() > 0) r.add(e.getKey());
		return r;
	}

	/** Intensity from 0 to 1; zero or less removes the entity. */
	public void setIntensity(LivingEntity entity, double intensity) {
		if (intensity <= 0) affectedEntities.remove(entity);
		else affectedEntities.put(entity, Math.min(intensity, 1));
	}
}
