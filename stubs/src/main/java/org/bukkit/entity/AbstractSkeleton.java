// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** Any skeleton. */
public interface AbstractSkeleton extends Monster {
	/** Paper: whether it burns in daylight. */
	void setShouldBurnInDay(boolean burn);
}
