// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** An arrow or a trident. */
public interface AbstractArrow extends Projectile {
	void setPickupStatus(PickupStatus status);

	/** Whether a player may pick the arrow up. */
	enum PickupStatus {
		DISALLOWED, ALLOWED, CREATIVE_ONLY
	}
}
