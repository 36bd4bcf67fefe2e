// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {
	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
