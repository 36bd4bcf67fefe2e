// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.extent.Extent;

import org.bukkit.World;

/** A Bukkit world as a WorldEdit extent. */
public class BukkitWorld implements Extent {
	private final World world;

	public BukkitWorld(World world) {
		this.world = world;
	}

	public World getWorld() {
		return world;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BukkitWorld && ((BukkitWorld) o).world.equals(world);
	}

	@Override
	public int hashCode() {
		return world.hashCode();
	}
}
