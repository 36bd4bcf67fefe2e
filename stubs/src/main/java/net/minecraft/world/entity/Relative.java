// Stand-in for Minecraft server internals (not served here): compile-only, what it.f66.dio names.
package net.minecraft.world.entity;

import java.util.Set;

/** Which parts of a teleport are relative to the current ones. */
public enum Relative {
	X,
	Y,
	Z,
	Y_ROT,
	X_ROT,
	DELTA_X,
	DELTA_Y,
	DELTA_Z,
	ROTATE_DELTA;

	public static final Set<Relative> ROTATION = Set.of(Y_ROT, X_ROT);
}
