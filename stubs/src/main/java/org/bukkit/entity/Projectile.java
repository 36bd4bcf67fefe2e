// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A projectile: arrow, pearl, potion, fireball... */
public interface Projectile extends Entity {
	ProjectileSource getShooter();

	void setShooter(ProjectileSource source);
}
