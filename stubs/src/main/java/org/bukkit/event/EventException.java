// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event;

public class EventException extends Exception {
	private static final long serialVersionUID = 1L;

	public EventException(Throwable cause) {
		super(cause);
	}

	public EventException() {
	}

	public EventException(Throwable cause, String message) {
		super(message, cause);
	}

	public EventException(String message) {
		super(message);
	}
}
