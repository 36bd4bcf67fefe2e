// Stand-in for the server's internals (compile only): the cast in it.f66.dio fails at run time and its fallback runs.
package org.bukkit.craftbukkit.entity;

import net.minecraft.server.level.ServerPlayer;
import org.bukkit.entity.Player;

/** The server's player class; the stand-in never makes one. */
public abstract class CraftPlayer implements Player {
	public abstract ServerPlayer getHandle();
}
