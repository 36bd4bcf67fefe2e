// Stand-in for the WorldGuard/WorldEdit API (not served here): only what it.f66.dio and the runtime call.
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.extent.Extent;

/** A position in an extent. */
public class Location {
	private final Extent extent;
	private final double x;
	private final double y;
	private final double z;
	private final float yaw;
	private final float pitch;

	public Location(Extent extent, double x, double y, double z) {
		this(extent, x, y, z, 0, 0);
	}

	public Location(Extent extent, double x, double y, double z, float yaw, float pitch) {
		this.extent = extent;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public Extent getExtent() {
		return extent;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public float getYaw() {
		return yaw;
	}

	public float getPitch() {
		return pitch;
	}
}
