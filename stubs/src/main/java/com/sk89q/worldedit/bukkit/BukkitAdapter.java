// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

/** Converts between Bukkit and WorldEdit types. */
public final class BukkitAdapter {
	private BukkitAdapter() {
	}

	public static BukkitWorld adapt(org.bukkit.World world) {
		return new BukkitWorld(world);
	}

	public static Location adapt(org.bukkit.Location location) {
		if (location == null) throw new IllegalArgumentException("Location cannot be null");
		return new Location(location.getWorld() == null ? null : adapt(location.getWorld()), location.getX(),
				location.getY(), location.getZ(), location.getYaw(), location.getPitch());
	}
}
