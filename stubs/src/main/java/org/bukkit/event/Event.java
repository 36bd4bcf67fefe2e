// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event;

/** Base of all events; each concrete event keeps its own HandlerList. */
public abstract class Event {
	private final boolean async;

	public Event() {
		this(false);
	}

	public Event(boolean isAsync) {
		this.async = isAsync;
	}

	public String getEventName() {
		return getClass().getSimpleName();
	}

	public abstract HandlerList getHandlers();

	public final boolean isAsynchronous() {
		return async;
	}

	public enum Result {
		DENY, DEFAULT, ALLOW
	}
}
