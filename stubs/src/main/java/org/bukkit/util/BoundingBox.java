// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.util;

/** An axis-aligned box; min corner inclusive, max corner exclusive for contains. */
public class BoundingBox implements Cloneable {
	private double minX;
	private double minY;
	private double minZ;
	private double maxX;
	private double maxY;
	private double maxZ;

	public BoundingBox() {
	}

	public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
		minX = Math.min(x1, x2);
		minY = Math.min(y1, y2);
		minZ = Math.min(z1, z2);
		maxX = Math.max(x1, x2);
		maxY = Math.max(y1, y2);
		maxZ = Math.max(z1, z2);
	}

	public double getMinX() {
		return minX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMinZ() {
		return minZ;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMaxY() {
		return maxY;
	}

	public double getMaxZ() {
		return maxZ;
	}

	public double getWidthX() {
		return maxX - minX;
	}

	public double getWidthZ() {
		return maxZ - minZ;
	}

	public double getHeight() {
		return maxY - minY;
	}

	public double getCenterX() {
		return minX + getWidthX() * 0.5;
	}

	public double getCenterY() {
		return minY + getHeight() * 0.5;
	}

	public double getCenterZ() {
		return minZ + getWidthZ() * 0.5;
	}

	public Vector getCenter() {
		return new Vector(getCenterX(), getCenterY(), getCenterZ());
	}

	public BoundingBox shift(double shiftX, double shiftY, double shiftZ) {
		minX += shiftX;
		minY += shiftY;
		minZ += shiftZ;
		maxX += shiftX;
		maxY += shiftY;
		maxZ += shiftZ;
		return this;
	}

	public boolean overlaps(BoundingBox o) {
		return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
	}

	public boolean contains(double x, double y, double z) {
		return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
	}

	public boolean contains(Vector position) {
		return contains(position.getX(), position.getY(), position.getZ());
	}

	@Override
	public BoundingBox clone() {
		try {
			return (BoundingBox) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Compares each double with ==, so 0.0 equals -0.0 and a NaN corner never equals itself,
		// unlike Bukkit, which compares the bits of each double.
		return obj instanceof BoundingBox o && minX == o.minX && minY == o.minY && minZ == o.minZ && maxX == o.maxX
				&& maxY == o.maxY && maxZ == o.maxZ;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
	}

	@Override
	public String toString() {
		return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY
				+ ", maxZ=" + maxZ + "]";
	}
}
