// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/** A mutable 3D vector; the arithmetic changes this vector and returns it. */
public class Vector implements Cloneable {
	private static final double EPSILON = 0.000001;

	protected double x;
	protected double y;
	protected double z;

	public Vector() {
	}

	public Vector(int x, int y, int z) {
		this((double) x, y, z);
	}

	public Vector(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector subtract(Vector vec) {
		x -= vec.x;
		y -= vec.y;
		z -= vec.z;
		return this;
	}

	public Vector multiply(double m) {
		x *= m;
		y *= m;
		z *= m;
		return this;
	}

	public double length() {
		return Math.sqrt(lengthSquared());
	}

	public double lengthSquared() {
		return x * x + y * y + z * z;
	}

	public Vector normalize() {
		double length = length();
		x /= length;
		y /= length;
		z /= length;
		return this;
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

	public int getBlockX() {
		return (int) Math.floor(x);
	}

	public int getBlockY() {
		return (int) Math.floor(y);
	}

	public int getBlockZ() {
		return (int) Math.floor(z);
	}

	public Vector setY(double y) {
		this.y = y;
		return this;
	}

	public Location toLocation(World world) {
		return new Location(world, x, y, z);
	}

	@Override
	public Vector clone() {
		try {
			return (Vector) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Vector o && Math.abs(x - o.x) < EPSILON && Math.abs(y - o.y) < EPSILON
				&& Math.abs(z - o.z) < EPSILON && getClass().equals(obj.getClass());
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 79 * hash + Double.hashCode(x);
		hash = 79 * hash + Double.hashCode(y);
		hash = 79 * hash + Double.hashCode(z);
		return hash;
	}

	@Override
	public String toString() {
		return x + "," + y + "," + z;
	}
}
