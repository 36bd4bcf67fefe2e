// Stand-in runtime for the Paper server (the host is not served here): the command map and plug-in commands.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Commands by label ("name", "alias", "prefix:name"), split and run as the server does. */
final class Commands implements CommandMap {
	private final Map<String, Command> known = new ConcurrentHashMap<>();

	@Override
	public boolean register(String fallbackPrefix, Command command) {
		String name = command.getName().toLowerCase(Locale.ROOT);
		// Unlike Bukkit's SimpleCommandMap, the prefix is not lowercased, so a prefix with
		// capitals is never matched by getCommand.
		known.put(fallbackPrefix + ":" + name, command);
		for (String a : command.getAliases()) known.putIfAbsent(a.toLowerCase(Locale.ROOT), command);
		return known.putIfAbsent(name, command) == null;
	}

	@Override
	public Command getCommand(String name) {
		return known.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public boolean dispatch(CommandSender sender, String commandLine) {
		String[] parts = commandLine.split(" ");
		if (parts.length == 0) return false;
		String label = parts[0].toLowerCase(Locale.ROOT);
		Command c = getCommand(label);
		if (c == null) return false;
		try {
			c.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
		} catch (Throwable t) {
			// Bukkit rethrows such a failure wrapped in a CommandException; here it is logged and
			// reported to the sender, and dispatch still returns true.
			Bukkit.getLogger().log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "' in " + c, t);
			sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
					NamedTextColor.RED));
		}
		return true;
	}

	/** The completions of the line's last word (split keeping a trailing empty one). */
	List<String> complete(CommandSender sender, String line) {
		String[] parts = line.split(" ", -1);
		Command c = parts.length < 2 ? null : getCommand(parts[0]);
		if (!(c instanceof PluginCommand pc)) return List.of();
		return pc.complete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
	}

	/** A command of plugin.yml, run by its plug-in's onCommand. */
	static final class PluginCommand extends Command {
		private final String permission;
		private final JavaPlugin owner;

		PluginCommand(String name, String description, String usage, List<String> aliases, String permission,
				JavaPlugin owner) {
			super(name, description, usage, aliases);
			this.permission = permission;
			this.owner = owner;
		}

		@Override
		public boolean execute(CommandSender sender, String commandLabel, String[] args) {
			if (!owner.isEnabled())
				throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
						+ owner.getName() + " - plugin is disabled.");
			if (permission != null && !sender.hasPermission(permission)) {
				sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command.",
						NamedTextColor.RED));
				return true;
			}
			boolean done = owner.onCommand(sender, this, commandLabel, args);
			if (!done && !usageMessage.isEmpty())
				for (String l : usageMessage.replace("<command>", commandLabel).split("\n")) sender.sendMessage(l);
			return done;
		}

		List<String> complete(CommandSender sender, String alias, String[] args) {
			List<String> r = owner.onTabComplete(sender, this, alias, args);
			if (r != null) return r;
			// null: the server offers the names of online players
			String last = args[args.length - 1].toLowerCase(Locale.ROOT);
			List<String> names = new ArrayList<>();
			// Unlike Bukkit's Command.tabComplete, the names are not sorted, and a player sender
			// is also offered players it cannot see.
			for (Player p : Bukkit.getOnlinePlayers())
				if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
			return names;
		}
	}
}
