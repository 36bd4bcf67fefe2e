// Stand-in for Minecraft server internals (not served here): compile-only, what it.f66.dio names.
package net.minecraft.world.phys;

/** A position or motion vector. */
public class Vec3 {
	public static final Vec3 ZERO = new Vec3(0, 0, 0);

	public Vec3(double x, double y, double z) {
	}
}
