// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

/** Who runs a command: the console or a player. The adventure methods come from Audience. */
public interface CommandSender extends Audience, Permissible {
	void sendMessage(String message);

	String getName();
}
