// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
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

	private int level;
	private final ItemStack item;

	public FoodLevelChangeEvent(HumanEntity what, int level) {
		this(what, level, null);
	}

	public FoodLevelChangeEvent(HumanEntity what, int level, ItemStack item) {
		super(what);
		this.level = level;
		this.item = item;
	}

	@Override
	public HumanEntity getEntity() {
		return (HumanEntity) entity;
	}

	public ItemStack getItem() {
		return item == null ? null : item.clone();
	}

	public int getFoodLevel() {
		return level;
	}

	/** Kept between 0 and 20. */
	public void setFoodLevel(int level) {
		this.level = Math.max(0, Math.min(20, level));
	}
}
