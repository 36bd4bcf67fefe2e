// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;

/** WorldGuard's entry point: the flag registry and the platform set by the server side. */
public final class WorldGuard {
	private static final WorldGuard instance = new WorldGuard();

	private final SimpleFlagRegistry flagRegistry = new SimpleFlagRegistry();
	private volatile WorldGuardPlatform platform;

	private WorldGuard() {
	}

	public static WorldGuard getInstance() {
		return instance;
	}

	public FlagRegistry getFlagRegistry() {
		return flagRegistry;
	}

	/** The platform; IllegalStateException until one is set. */
	public WorldGuardPlatform getPlatform() {
		if (platform == null) throw new IllegalStateException("WorldGuard is not yet enabled");
		return platform;
	}

	public void setPlatform(WorldGuardPlatform platform) {
		if (platform == null) throw new IllegalArgumentException("Platform cannot be null");
		this.platform = platform;
	}
}
