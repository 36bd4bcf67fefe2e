// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection;

import java.util.Collections;
import java.util.Iterator;

import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/** The set given when a world's regions failed to load: no regions, everything denied. */
public class FailedLoadRegionSet implements ApplicableRegionSet {

	private FailedLoadRegionSet() {
	}

	@Override
	public StateFlag.State queryState(RegionAssociable subject, StateFlag... flags) {
		return StateFlag.State.DENY;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public Iterator<ProtectedRegion> iterator() {
		return Collections.emptyIterator();
	}
}
