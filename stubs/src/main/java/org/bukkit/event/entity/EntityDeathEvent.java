// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent implements Cancellable {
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

	private final DamageSource damageSource;
	private final List<ItemStack> drops;

	public EntityDeathEvent(LivingEntity livingEntity, DamageSource damageSource, List<ItemStack> drops) {
		this(livingEntity, damageSource, drops, 0);
	}

	public EntityDeathEvent(LivingEntity livingEntity, DamageSource damageSource, List<ItemStack> drops, int droppedExp) {
		super(livingEntity);
		this.damageSource = damageSource;
		this.drops = drops;
	}

	@Override
	public LivingEntity getEntity() {
		return (LivingEntity) entity;
	}

	public DamageSource getDamageSource() {
		return damageSource;
	}

	/**
	 * Empty body, and droppedExp from the constructor is never stored, unlike Bukkit, which keeps
	 * the value for getDroppedExp.
	 */
	public void setDroppedExp(int exp) {
	}

	public List<ItemStack> getDrops() {
		return drops;
	}
}
