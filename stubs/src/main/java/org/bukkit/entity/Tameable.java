// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

/** An animal that a player can tame. */
public interface Tameable extends Animals {
	AnimalTamer getOwner();
}
