// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection.regions;

/** The regions of all worlds. Abstract here: the runtime's WorldGuard supplies it. */
public abstract class RegionContainer {
	public abstract RegionQuery createQuery();
}
