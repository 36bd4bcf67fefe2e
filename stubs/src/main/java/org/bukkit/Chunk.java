// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** A 16x16 column of a world. */
public interface Chunk {
	int getX();

	int getZ();

	World getWorld();
}
