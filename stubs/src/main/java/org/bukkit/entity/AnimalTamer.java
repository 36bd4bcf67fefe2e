// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.entity;

import java.util.UUID;

/** Whoever can tame an animal. */
public interface AnimalTamer {
	String getName();

	UUID getUniqueId();
}
