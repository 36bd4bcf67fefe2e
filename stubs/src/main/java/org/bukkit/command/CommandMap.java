// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.command;

/** The server's commands by name and alias. */
public interface CommandMap {
	boolean register(String fallbackPrefix, Command command);

	boolean dispatch(CommandSender sender, String commandLine);

	Command getCommand(String name);
}
