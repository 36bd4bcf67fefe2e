// Stand-in for Minecraft server internals (not served here): compile-only, what it.f66.dio names.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Position, motion and rotation of a teleport. */
public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
