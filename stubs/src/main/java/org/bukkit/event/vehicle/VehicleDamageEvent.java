// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class VehicleDamageEvent extends VehicleEvent implements Cancellable {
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

	private final Entity attacker;
	private double damage;

	public VehicleDamageEvent(Vehicle vehicle, Entity attacker, double damage) {
		super(vehicle);
		this.attacker = attacker;
		this.damage = damage;
	}

	public Entity getAttacker() {
		return attacker;
	}

	public double getDamage() {
		return damage;
	}

	public void setDamage(double damage) {
		this.damage = damage;
	}
}
