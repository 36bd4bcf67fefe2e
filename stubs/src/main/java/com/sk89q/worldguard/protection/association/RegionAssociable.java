// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection.association;

/** Who a region query is asked for (a player, a block); null asks for the plain value. */
public interface RegionAssociable {
}
