// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.command;

/** Both a CommandExecutor and a TabCompleter. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
