// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/** The server side of WorldGuard. */
public interface WorldGuardPlatform {
	RegionContainer getRegionContainer();
}
