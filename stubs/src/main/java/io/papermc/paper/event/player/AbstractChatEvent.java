// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
	private boolean cancelled;

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	private final Set<Audience> viewers;
	private ChatRenderer renderer;
	private Component message;

	/**
	 * This stub keeps neither originalMessage nor signedMessage, unlike Paper, which stores both
	 * for its getters.
	 */
	protected AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message, Component originalMessage, SignedMessage signedMessage) {
		super(player, async);
		this.viewers = viewers;
		this.renderer = renderer;
		this.message = message;
	}

	/** Modifiable set of who will see the message. */
	public final Set<Audience> viewers() {
		return viewers;
	}

	public final void renderer(ChatRenderer renderer) {
		this.renderer = renderer;
	}

	public final ChatRenderer renderer() {
		return renderer;
	}

	public final Component message() {
		return message;
	}
}
