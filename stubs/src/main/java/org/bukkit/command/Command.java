// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A command with its name, aliases, description and usage. */
public abstract class Command {
	private final String name;
	private List<String> aliases;
	protected String usageMessage;

	protected Command(String name) {
		this(name, "", "/" + name, new ArrayList<>());
	}

	protected Command(String name, String description, String usageMessage, List<String> aliases) {
		this.name = name;
		this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
		this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
	}

	public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

	public String getName() {
		return name;
	}

	public List<String> getAliases() {
		return aliases;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(" + name + ")";
	}
}
