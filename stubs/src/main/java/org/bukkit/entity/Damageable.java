// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** An entity with health that can take damage. */
public interface Damageable extends Entity {
	void damage(double amount);

	void damage(double amount, Entity source);

	double getHealth();

	void setHealth(double health);
}
