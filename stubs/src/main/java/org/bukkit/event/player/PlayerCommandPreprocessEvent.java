// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private boolean cancelled;

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	private String message;

	public PlayerCommandPreprocessEvent(Player player, String message) {
		this(player, message, null);
	}

	public PlayerCommandPreprocessEvent(Player player, String message, Set<Player> recipients) {
		super(player);
		this.message = message;
	}

	/** The whole command line, starting with '/'. */
	public String getMessage() {
		return message;
	}
}
