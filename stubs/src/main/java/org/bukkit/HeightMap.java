// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** Which blocks count when finding the highest block. */
public enum HeightMap {
	MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR, OCEAN_FLOOR_WG, WORLD_SURFACE, WORLD_SURFACE_WG
}
