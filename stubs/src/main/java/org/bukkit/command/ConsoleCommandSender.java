// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.command;

/** The server console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
