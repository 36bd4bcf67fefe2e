// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** A phantom. */
public interface Phantom extends Flying, Enemy {
	/** Paper: whether it burns in daylight. */
	void setShouldBurnInDay(boolean shouldBurnInDay);
}
