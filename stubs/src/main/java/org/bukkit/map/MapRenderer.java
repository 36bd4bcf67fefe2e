// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.map;

import org.bukkit.entity.Player;

/** Draws on a map's canvas; contextual renderers draw per player. */
public abstract class MapRenderer {

	public MapRenderer() {
		this(false);
	}

	public MapRenderer(boolean contextual) {
	}

	public void initialize(MapView map) {
	}

	public abstract void render(MapView map, MapCanvas canvas, Player player);
}
