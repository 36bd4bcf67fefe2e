// Stand-in runtime for the Paper server (the host is not served here): the console as a command sender.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

/** The console: holds every permission; what it is sent is printed as "[CONSOLE] text" and kept. */
public final class ConsoleSender implements ConsoleCommandSender {
	private final Host host;
	public final List<String> heard = new CopyOnWriteArrayList<>();

	ConsoleSender(Host host) {
		this.host = host;
	}

	@Override
	public void sendMessage(String message) {
		sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
	}

	@Override
	public void sendMessage(Component message) {
		String plain = PlainTextComponentSerializer.plainText().serialize(message);
		heard.add(plain);
		host.print(getName(), plain);
	}

	@Override
	public String getName() {
		return "CONSOLE";
	}

	@Override
	public boolean hasPermission(String name) {
		return true;
	}

	@Override
	public boolean isOp() {
		return true;
	}
}
