// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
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

	private final Cause cause;

	/**
	 * The kickReason and leaveMessage arguments are dropped here, unlike Paper, which keeps both
	 * and lets handlers read and change them.
	 */
	public PlayerKickEvent(Player playerKicked, Component kickReason, Component leaveMessage, Cause cause) {
		super(playerKicked);
		this.cause = cause;
	}

	public Cause getCause() {
		return cause;
	}

	public enum Cause {
		PLUGIN, WHITELIST, BANNED, IP_BANNED, KICK_COMMAND, FLYING_PLAYER, FLYING_VEHICLE, TIMEOUT, IDLING,
		INVALID_VEHICLE_MOVEMENT, INVALID_PLAYER_MOVEMENT, INVALID_ENTITY_ATTACKED, INVALID_PAYLOAD,
		INVALID_COMMAND_SIGNING, SPAM, ILLEGAL_ACTION, ILLEGAL_CHARACTERS, OUT_OF_ORDER_CHAT, UNSIGNED_CHAT,
		CHAT_VALIDATION_FAILED, EXPIRED_PROFILE_PUBLIC_KEY, INVALID_PUBLIC_KEY_SIGNATURE, TOO_MANY_PENDING_CHATS,
		SELF_INTERACTION, DUPLICATE_LOGIN, RESOURCE_PACK_REJECTION, INVALID_COOKIE, RESTART_COMMAND, UNKNOWN
	}
}
