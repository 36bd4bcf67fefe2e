// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	private Component joinMessage;

	public PlayerJoinEvent(Player playerJoined, Component joinMessage) {
		super(playerJoined);
		this.joinMessage = joinMessage;
	}

	public Component joinMessage() {
		return joinMessage;
	}
}
