// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** Primed TNT. */
public interface TNTPrimed extends Explosive {
	/** Who lit it, or null. */
	Entity getSource();
}
