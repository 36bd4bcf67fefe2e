// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class HangingBreakEvent extends HangingEvent implements Cancellable {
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

	private final RemoveCause cause;

	public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
		super(hanging);
		this.cause = cause;
	}

	public RemoveCause getCause() {
		return cause;
	}

	public enum RemoveCause {
		ENTITY, EXPLOSION, OBSTRUCTION, PHYSICS, DEFAULT
	}
}
