// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Renders a chat message for one viewer. */
@FunctionalInterface
public interface ChatRenderer {
	Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

	/** The server's renderer, {@code <name> message} (chat.type.text); a new one per message, as it renders once. */
	static ChatRenderer defaultRenderer() {
		return viewerUnaware((source, name, message) -> Component.translatable("chat.type.text", name, message));
	}

	/** A renderer that renders once and shows the result to every viewer; it is also a ViewerUnaware. */
	static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
		return new ViewerUnawareImpl(renderer);
	}

	/** Renders a chat message without knowing who sees it. */
	interface ViewerUnaware {
		Component render(Player source, Component sourceDisplayName, Component message);
	}
}

/** Keeps the first rendering of a viewer-unaware renderer for every viewer. */
final class ViewerUnawareImpl implements ChatRenderer, ChatRenderer.ViewerUnaware {
	private final ChatRenderer.ViewerUnaware unaware;
	private Component message;

	ViewerUnawareImpl(ChatRenderer.ViewerUnaware unaware) {
		this.unaware = unaware;
	}

	@Override
	public Component render(Player source, Component sourceDisplayName, Component message, Audience viewer) {
		return render(source, sourceDisplayName, message);
	}

	@Override
	public synchronized Component render(Player source, Component sourceDisplayName, Component message) {
		if (this.message == null) this.message = unaware.render(source, sourceDisplayName, message);
		return this.message;
	}
}
