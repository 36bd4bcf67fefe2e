// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

/** The registered flags, by name (case-insensitive). */
public interface FlagRegistry extends Iterable<Flag<?>> {
	void register(Flag<?> flag) throws FlagConflictException;

	Flag<?> get(String name);

	int size();
}
