// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit;

/** How a ray trace treats fluids. */
public enum FluidCollisionMode {
	NEVER, SOURCE_ONLY, ALWAYS
}
