// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** Shares EntityDamageEvent's handler list, as in Bukkit. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
	private final Entity damager;

	public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, DamageSource damageSource, double damage) {
		super(damagee, cause, damageSource, damage);
		this.damager = damager;
	}

	public Entity getDamager() {
		return damager;
	}
}
