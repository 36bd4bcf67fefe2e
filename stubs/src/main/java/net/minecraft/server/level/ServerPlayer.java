// Stand-in for Minecraft server internals (not served here): compile-only, what it.f66.dio names.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The server's player entity. */
public class ServerPlayer {
	public ServerGamePacketListenerImpl connection;
}
