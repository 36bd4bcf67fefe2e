// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/** The regions that apply at a place. */
public interface ApplicableRegionSet extends Iterable<ProtectedRegion> {
	/** The combined state of the flags (DENY wins over ALLOW), or null if none is set. */
	StateFlag.State queryState(RegionAssociable subject, StateFlag... flags);

	int size();
}
