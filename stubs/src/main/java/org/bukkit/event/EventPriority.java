// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event;

/** Called in this order: LOWEST first, MONITOR last. */
public enum EventPriority {
	LOWEST(0), LOW(1), NORMAL(2), HIGH(3), HIGHEST(4), MONITOR(5);

	private final int slot;

	EventPriority(int slot) {
		this.slot = slot;
	}

	public int getSlot() {
		return slot;
	}
}
