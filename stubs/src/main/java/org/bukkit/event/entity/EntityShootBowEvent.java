// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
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

	private final ItemStack consumable;
	private Entity projectile;
	private final EquipmentSlot hand;
	private boolean consumeItem;

	/**
	 * The bow and force arguments are dropped in this stub, unlike Bukkit, which keeps them for
	 * getBow and getForce.
	 */
	public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, ItemStack consumable, Entity projectile, EquipmentSlot hand, float force, boolean consumeItem) {
		super(shooter);
		this.consumable = consumable;
		this.projectile = projectile;
		this.hand = hand;
		this.consumeItem = consumeItem;
	}

	@Override
	public LivingEntity getEntity() {
		return (LivingEntity) entity;
	}

	public ItemStack getConsumable() {
		return consumable;
	}

	public Entity getProjectile() {
		return projectile;
	}

	public EquipmentSlot getHand() {
		return hand;
	}

	public boolean shouldConsumeItem() {
		return consumeItem;
	}
}
