// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkUnloadEvent extends ChunkEvent {
	private static final HandlerList HANDLERS = new HandlerList();

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}

	public ChunkUnloadEvent(Chunk chunk) {
		this(chunk, true);
	}

	public ChunkUnloadEvent(Chunk chunk, boolean save) {
		super(chunk);
	}
}
