// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** A creature that can be a baby or an adult. */
public interface Ageable extends Creature {
	void setBaby();

	void setAdult();
}
