// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/** Where damage came from. */
public interface DamageSource {
	/** The entity that caused the damage (the shooter of an arrow, say), or null. */
	Entity getCausingEntity();

	/** The entity that dealt the damage directly (the arrow itself), or null. */
	Entity getDirectEntity();
}
