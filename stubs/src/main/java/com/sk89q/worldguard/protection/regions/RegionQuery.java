// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

/** Asks which regions apply at a place. Abstract here: the runtime's WorldGuard supplies it. */
public abstract class RegionQuery {
	public abstract ApplicableRegionSet getApplicableRegions(Location location);
}
