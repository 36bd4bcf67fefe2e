// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Holds the quit message and reason, but lacks Paper's quitMessage(Component) setter, so the
 * message cannot be changed after construction.
 */
public class PlayerQuitEvent extends PlayerEvent {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private Component quitMessage;
	private final QuitReason reason;

	public PlayerQuitEvent(Player who, Component quitMessage, QuitReason quitReason) {
		super(who);
		this.quitMessage = quitMessage;
		this.reason = quitReason;
	}

	public Component quitMessage() {
		return quitMessage;
	}

	public QuitReason getReason() {
		return reason;
	}

	public enum QuitReason {
		DISCONNECTED, KICKED, TIMED_OUT, ERRONEOUS_STATE
	}
}
