// Stand-in for Minecraft server internals (not served here): compile-only, what it.f66.dio names.
package net.minecraft.server.network;

import java.util.Set;

import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

/** A player's connection. */
public class ServerGamePacketListenerImpl {
	/** Does nothing here: no client is connected. */
	public void internalTeleport(PositionMoveRotation posMoveRotation, Set<Relative> relatives) {
	}
}
